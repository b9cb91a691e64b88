// Stand-in for the outside sdsplogger library: the logger a component writes to.
package sdsplogger

import message.IMessage

interface SdspLogger {
    fun trace(msg: String)
    fun trace(code: String, msg: String)
    fun debug(msg: String)
    fun debug(code: String, msg: String)
    fun info(msg: String)
    fun warn(msg: String)
    fun error(errorCode: String, message: String?)
    fun message(msg: IMessage)
}

/** Names a sub-logger: its messages carry [name] as their component. */
interface SubLoggerId {
    val name: String
}
