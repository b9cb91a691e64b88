// Stand-in for the outside sdsplogger library: a component logger that also reports progress, as a
// DEBUG line with the percentage done.
package sdsplogger.progress

import message.IMessage
import message.Severity
import org.apache.logging.log4j.Level
import progress.model.ProgressStep
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory

open class ProgressNotifierSdspLogger(private val builder: SdspLoggerFactory.LogBuilder, private val component: String) : SdspLogger {
    override fun trace(msg: String) = builder.write(Level.TRACE, component, null, msg)
    override fun trace(code: String, msg: String) = builder.write(Level.TRACE, component, code, msg)
    override fun debug(msg: String) = builder.write(Level.DEBUG, component, null, msg)
    override fun debug(code: String, msg: String) = builder.write(Level.DEBUG, component, code, msg)
    override fun info(msg: String) = builder.write(Level.INFO, component, null, msg)
    override fun warn(msg: String) = builder.write(Level.WARN, component, null, msg)
    override fun error(errorCode: String, message: String?) = builder.write(Level.ERROR, component, errorCode, message ?: "")
    override fun message(msg: IMessage) = builder.write(Level.valueOf(msg.severity.name), component, msg.code, msg.text)

    fun notifyProgress(step: ProgressStep) = notifyProgress(step.current, step.total)

    fun notifyProgress(curStep: Int, totalSteps: Int) {
        if (totalSteps > 0) debug("progress ${curStep * 100 / totalSteps}%")
    }

    fun progressFinished() = debug("progress 100%")
}
