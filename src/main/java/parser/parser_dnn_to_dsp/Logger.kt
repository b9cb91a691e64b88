/*
 * Provides one process-wide logging facade for the parser, backed by a progress-notifier logger.
 * initBuilder must run before any logging call, because the logger is built lazily from the stored
 * builder on first use, with a fixed component name and SHORT duration. Any call made before
 * initBuilder throws UninitializedPropertyAccessException.
 */
package parser.parser_dnn_to_dsp

import progress.model.ProgressDuration
import sdsplogger.SdspLoggerFactory
import sdsplogger.progress.ProgressNotifierSdspLogger

object Logger {
    private lateinit var logBuilder: SdspLoggerFactory.LogBuilder
    private var componentName: String = "Converter-BE-Parser"
    private var duration: ProgressDuration = ProgressDuration.SHORT
    const val DefaultExitCodeStr = "BEPARSER"

    /**
     * Built once on first access, so calling initBuilder again after any log call has no effect.
     */
    val logger: ProgressNotifierSdspLogger by lazy {
        logBuilder.sdspLoggerProgressNotifier(componentName, duration)
    }

    fun initBuilder(builder: SdspLoggerFactory.LogBuilder) {
        logBuilder = builder
    }

    /**
     * Null or empty messages are dropped silently; the return inside let exits info itself. debug
     * and trace behave the same way.
     */
    fun info(msg: String?) { msg.takeIf { m -> !m.isNullOrEmpty() }?.let {
        logger.info(it)
        return
    } }

    fun debug(msg: String?) { msg.takeIf { m -> !m.isNullOrEmpty() }?.let {
        logger.debug(it)
        return
    } }

    fun trace(msg: String?) { msg.takeIf { m -> !m.isNullOrEmpty() }?.let {
        logger.trace(it)
        return
    } }

    fun error(msg: String?) {
        // Logs under the default BEPARSER code, and a null message is passed through as is.
        logger.error(DefaultExitCodeStr, msg)
    }

    fun error(code: String, msg: String?) {
        logger.error(code, msg)
    }

    /**
     * Only logs when cond is false and never throws, so execution continues after a failed check.
     */
    fun assertOrError(cond: Boolean, code: String, msg: String?) { (!cond).takeIf { c -> c }?.apply {
        error(code, msg)
        return
    } }

    fun assertOrError(cond: Boolean, msg: String?) { (!cond).takeIf { c -> c }?.apply {
        error(msg)
        return
    } }

    fun notifyProgress(curStep: Int, totalSteps: Int) {
        logger.notifyProgress(curStep, totalSteps)
    }
    fun progressFinished() {
        logger.progressFinished()
    }
}
