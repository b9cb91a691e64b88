/*
 * Process-wide holder for the application logger, set up in two stages: init builds the log
 * builder, then set creates the named component logger from it. LoggerStatus records the stage
 * reached, and get throws until both calls have run in that order. The shutdown methods do nothing
 * before full setup. Once set up, they close the builder and log a DoneLoggerMessage with its
 * total runtime.
 */
package sdsp.app.logging

import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.view.PlainProgressView
import sdsplogger.SdspLogger
import sdsplogger.SdspLoggerFactory
import sdsplogger.progress.OutputAnalyzerFilter
import sdsplogger.progress.ProgressNotifierOutputAnalyzer

object Logger {

    /**
     * Calling set twice throws, because the status has already moved past LOG_BUILDER_INITIALIZED.
     * Calling init again resets the status, so get throws until set runs again.
     */
    private var isBaseLoggerInitialized: LoggerStatus = LoggerStatus.NO_INITIALIZE

    private lateinit var logBuilder: SdspLoggerFactory.LogBuilder
    private lateinit var logger: SdspLogger
        private lateinit var raisedMessageCodes: List<String>

    /**
     * This does not check the status, so calling it before init throws because the lateinit
     * property is not yet set. generateOutputAnalyzer below behaves the same way.
     */
    fun getLogBuilder() = logBuilder

    fun isInitialized() = isBaseLoggerInitialized == LoggerStatus.LOGGER_FULLY_INITIALIZED

    fun init(context: String,
             isJson: Boolean,
             level: Level,
             showProgressBar: Boolean,
             msgCodesSetLevel: String = "",
             sanitizerMap: Map<String, String> = emptyMap(),
             profilerOn: Boolean
         ) {
        logBuilder = SdspLoggerFactory.progressBarLogBuilder(context,
                level,
                json = isJson,
                progressView = PlainProgressView(),
                envMessageCodesSetLevel=msgCodesSetLevel,
                isProgressBar = showProgressBar,
                sanitizerMap = sanitizerMap,
                isProfilerOn = profilerOn)
        isBaseLoggerInitialized = LoggerStatus.LOG_BUILDER_INITIALIZED
    }

    fun get() : SdspLogger {
        return if (isBaseLoggerInitialized == LoggerStatus.LOGGER_FULLY_INITIALIZED) logger else throw Exception("Logger isn't initialized yet")
    }

    fun set(componentName: String) {
        if (isBaseLoggerInitialized == LoggerStatus.LOG_BUILDER_INITIALIZED) {
            logger = logBuilder.sdspLogger(componentName)
            isBaseLoggerInitialized = LoggerStatus.LOGGER_FULLY_INITIALIZED
        } else
            throw Exception("LogBuilder isn't initialized yet")
    }

    /**
     * This differs from shutDownUnvalidated only in which builder shutdown it calls. The done
     * message is logged after shutdown, using the builder's total runtime.
     */
    fun shutDownValidated() {
        if (isInitialized()){
            logBuilder.shutdownValidated()
            logger.message(DoneLoggerMessage(logBuilder.totalRuntime()))
        }
    }

    fun shutDownUnvalidated() {
        if (isInitialized()){
            logBuilder.shutdownUnvalidated()
            logger.message(DoneLoggerMessage(logBuilder.totalRuntime()))
        }
    }

    fun generateOutputAnalyzer(componentName: String,
                               progressDuration: ProgressDuration,
                               listener: OutputAnalyzerFilter): ProgressNotifierOutputAnalyzer {
        return logBuilder.getOutputAnalyzer(
                componentName,
                progressDuration,
                listener)
    }

    fun setRaisedMessageCodes(codes: List<String>) {
        raisedMessageCodes = codes
    }
}
