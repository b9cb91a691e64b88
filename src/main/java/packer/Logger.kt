/*
 * Wraps one progress-notifying logger for the packer component. initBuilder must run first,
 * because the first use of logger reads the lateinit builder and would otherwise throw
 * UninitializedPropertyAccessException. info, debug and trace drop null or empty messages, while
 * error always forwards and falls back to PCERR when no code is given.
 */
package packer

import progress.model.ProgressDuration

import sdsplogger.SdspLoggerFactory
import sdsplogger.progress.ProgressNotifierSdspLogger

/**
 * Logger for packer module
 */
object Logger {
    private lateinit var logBuilder: SdspLoggerFactory.LogBuilder

    private var componentName = "Converter-Packer"
    private var duration = ProgressDuration.INSTANT
    const val DefaultExitCodeStr = "PCERR"

    /**
     * Built once on first access, so an initBuilder call made after that does not affect the
     * logger.
     */
    val logger: ProgressNotifierSdspLogger by lazy {
        logBuilder.sdspLoggerProgressNotifier(componentName, duration)
    }

    fun initBuilder(builder: SdspLoggerFactory.LogBuilder) {
        this.logBuilder = builder
    }

    fun info(msg: String?) {
        if (!msg.isNullOrEmpty()) logger.info(msg)
    }

    fun debug(msg: String?) {
        if (!msg.isNullOrEmpty()) logger.debug(msg)
    }

    fun trace(msg: String?) {
        if (!msg.isNullOrEmpty()) logger.trace(msg)
    }

    fun error(msg: String?) {
        logger.error(errorCode = DefaultExitCodeStr, message = msg)
    }

    fun error(code: String, msg: String?) {
        logger.error(errorCode = code, message = msg)
    }

    fun notifyProgress(curStep: Int, totalSteps: Int) {
        logger.notifyProgress(curStep, totalSteps)
    }

    fun progressFinished() {
        logger.progressFinished()
    }
}
