// Stand-in for the outside uni_extensions library: the front end's logger, with sub-loggers per task.
package uni_extensions.logging

import java.io.File
import message.DebugMessage
import message.ErrorMessage
import message.InfoMessage
import message.Severity
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory
import sdsplogger.SubLoggerId
import sdsplogger.progress.ProgressNotifierSdspLogger

/** A sub-logger of the whole run. */
data class GlobalTaskId(override val name: String, val duration: ProgressDuration = ProgressDuration.INSTANT) : SubLoggerId

/** The sub-logger of one step ([name]) on one network. */
data class NetTaskId(val file: File, val ordinal: Short, override val name: String, val duration: ProgressDuration) : SubLoggerId

/**
 * Writes through the builder given to [setFactory]; the current sub-logger names the component.
 * Sub-loggers are added ahead, made current when their step runs and finished after it; when the
 * logging is shut down, one left unfinished is reported unless the logger is relaxed.
 */
object Logger {
    private var builder = SdspLoggerFactory.LogBuilder("", Level.INFO, false)
    private val subLoggers = ArrayDeque<SubLoggerId>()
    private var current: SubLoggerId? = null
    var isRelaxed = false

    fun setFactory(b: SdspLoggerFactory.LogBuilder) {
        builder = b
    }

    /** Logs to a fresh builder at [level], for a run inside a test. */
    fun setTestLogger(json: Boolean, level: Level) = setFactory(SdspLoggerFactory.LogBuilder("test", level, json))

    fun addSubLogger(id: SubLoggerId) = subLoggers.addLast(id)

    fun setSubLogger(id: SubLoggerId) {
        current = id
    }

    fun currentId() = current

    /** Drops the current sub-logger; messages go to the main logger until another is set. */
    fun finishCurrent() {
        subLoggers.remove(current)
        current = null
    }

    fun finishAllLoggers() {
        subLoggers.clear()
        current = null
        builder.shutdownUnvalidated()
    }

    fun terminateAllLoggersUnchecked() = finishAllLoggers()

    fun shutdownValidated() {
        if (!isRelaxed && subLoggers.isNotEmpty()) warn("unfinished loggers: ${subLoggers.joinToString { it.name }}")
        finishAllLoggers()
    }

    fun logger(): SdspLogger = builder.sdspLogger(current?.name ?: "convfe")
    fun isEnabled(s: Severity) = Level.valueOf(s.name).isMoreSpecificThan(builder.level)
    fun trace(msg: String, code: String) = logger().trace(code, msg)
    fun debug(msg: String) = logger().debug(msg)
    fun debug(msg: String, code: String) = logger().message(DebugMessage(code, msg))
    fun info(msg: String) = logger().info(msg)
    fun info(msg: String, code: String) = logger().message(InfoMessage(code, msg))
    fun warn(msg: String) = logger().warn(msg)
    fun error(msg: ErrorMessage) = logger().message(msg)

    /** Shows [step] of [total] of the current sub-logger's work. */
    fun setProgress(step: Int, total: Int) = (logger() as ProgressNotifierSdspLogger).notifyProgress(step, total)

    /** Runs [block] and logs at [severity] how long it took. */
    fun <T> measureTime(name: String, severity: Severity, block: () -> T): T {
        val start = System.currentTimeMillis()
        return block().also {
            val text = "$name took ${System.currentTimeMillis() - start} ms"
            if (severity == Severity.DEBUG) debug(text) else info(text)
        }
    }
}
