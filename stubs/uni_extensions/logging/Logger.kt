// Stand-in for the outside uni_extensions library: the front end's logger, with sub-loggers per task.
package uni_extensions.logging

import org.apache.logging.log4j.Level
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory
import sdsplogger.SubLoggerId

/** Writes through the builder given to [setFactory]; the current sub-logger names the component. */
object Logger {
    private var builder = SdspLoggerFactory.LogBuilder("", Level.INFO, false)
    private val subLoggers = ArrayDeque<SubLoggerId>()
    private var current: SubLoggerId? = null

    fun setFactory(b: SdspLoggerFactory.LogBuilder) {
        builder = b
    }

    fun addSubLogger(id: SubLoggerId) = subLoggers.addLast(id)

    fun setSubLogger(id: SubLoggerId) {
        current = id
    }

    /** Drops the current sub-logger; the one added before it becomes current. */
    fun finishCurrent() {
        subLoggers.remove(current)
        current = subLoggers.lastOrNull()
    }

    fun logger(): SdspLogger = builder.sdspLogger(current?.name ?: "convfe")
    fun debug(msg: String) = logger().debug(msg)
    fun info(msg: String) = logger().info(msg)
    fun warn(msg: String) = logger().warn(msg)
}
