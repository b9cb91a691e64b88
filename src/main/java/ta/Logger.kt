/*
 * Process-wide holder for the current SdspLogger and the builder that made it. Callers must run
 * init before touching logger or the progress methods, since every one of them reads the lateinit
 * field. Each init shuts down the previous builder, then builds a new logger from the given
 * context, level, format, component name and duration.
 */
package ta

import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.model.ProgressStep
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory
import sdsplogger.progress.ProgressNotifierSdspLogger

object Logger {
    private var logBuilder: SdspLoggerFactory.LogBuilder =
        SdspLoggerFactory.progressBarLogBuilder("default-context", Level.DEBUG, registerShutdownHook = false)
    private var componentName = "default-Tiling-Advisor"
    private var duration: ProgressDuration = ProgressDuration.INSTANT
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var _logger: SdspLogger

    var logger: SdspLogger
        get() = _logger
        set(newLogger) {
            _logger = newLogger
        }

    /**
     * Does nothing when the logger is not a ProgressNotifierSdspLogger.
     */
    fun progressFinished() {
        (_logger as? ProgressNotifierSdspLogger)?.progressFinished()
    }

    fun notifyProgress(progressPercentage: ProgressStep) {
        (_logger as? ProgressNotifierSdspLogger)?.notifyProgress(progressPercentage)
    }

    fun init(
        context: String,
        isJson: Boolean,
        level: Level,
        componentName: String,
        duration: ProgressDuration,
        runningAsSubProcess: Boolean,
    ) {
        logBuilder.shutdownUnvalidated()
        // The --ci subprocess case uses the subprocess builder; otherwise the progress-bar builder
        // is used, with JSON or text output.
        logBuilder = if (runningAsSubProcess) {
            SdspLoggerFactory.subprocessLogBuilder(context, level, isJson, registerShutdownHook = false)
        } else {
            SdspLoggerFactory.progressBarLogBuilder(context, level, isJson = isJson, registerShutdownHook = false)
        }

        this.componentName = componentName
        this.duration = duration
        _logger = logBuilder.sdspLoggerProgressNotifier(componentName, duration)
    }

}
