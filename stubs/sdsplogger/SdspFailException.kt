// Stand-in for the outside sdsplogger library: a failure that carries its exit code.
package sdsplogger

import message.ErrorMessage

class SdspFailException(val errorCode: ErrorCode, message: String, cause: Throwable? = null) :
    RuntimeException(message, cause) {
    constructor(msg: ErrorMessage) : this(msg.errorCode, msg.text)
}
