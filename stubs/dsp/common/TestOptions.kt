// Stand-in for the outside DSP common library: the options of one run (log level, format, log file)
// and the logger built from them, over sdsplogger.
package dsp.common

import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.SdspLoggerFactory
import sdsplogger.progress.ProgressNotifierSdspLogger

class TestOptions private constructor() {
    @JvmField var logger = DspLogger(SdspLoggerFactory.subprocessLogBuilder("convbe", Level.INFO, false, false), "convbe")
    @JvmField var convBeLoggerMode = false
    private var logLevel = Level.OFF
    private var jsonMode = false
    private var ciMode = false
    private var progressManager = false
    private var logFile = false
    private var loggerContext = "convbe"
    private var loggerComponentSuffix = ""
    private var testName = "test"
    private var testPath = "."

    fun setLogLevelOFF() { logLevel = Level.OFF }
    fun setLogLevel(level: String) { logLevel = Level.toLevel(level.uppercase(), Level.OFF) }
    fun isLogLevelOFF() = logLevel == Level.OFF
    fun setJsonMode(json: Boolean) { jsonMode = json }
    fun setCiMode(ci: Boolean) { ciMode = ci }
    fun setLoggerContext(context: String) { loggerContext = context }
    fun setLoggerComponentSuffix(suffix: String) { loggerComponentSuffix = suffix }
    fun initProgressManager() { progressManager = true }
    fun setTestName(name: String) { testName = name }
    fun setTestPath(path: String) { testPath = path }
    fun enableLogFile() { logFile = true }

    /**
     * Builds the logger from the options set before. The screen always shows INFO and above; the
     * level names what the log file <testPath>/log/<testName>.log also keeps (DEBUG, TRACE).
     */
    fun testInit() {
        logger.stopLoggerUnValidated()
        val level = if (logLevel.isLessSpecificThan(Level.INFO)) logLevel else Level.INFO
        val builder = if (ciMode || !progressManager) SdspLoggerFactory.subprocessLogBuilder(loggerContext, level, jsonMode, false)
        else SdspLoggerFactory.progressBarLogBuilder(loggerContext, level, jsonMode, false)
        if (logFile) builder.addLogFile(Calc.fullfile(testPath, "log", "$testName.log"))
        logger = DspLogger(builder, (if (convBeLoggerMode) "convbe" else testName) + loggerComponentSuffix)
    }

    /** Logs the message as an error when the condition is false; never throws. */
    fun assertion(condition: Boolean, message: String?) {
        if (!condition) logger.error("Assertion failed: $message")
    }

    companion object {
        private val instance = TestOptions()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The run's logger: messages go to sdsplogger; a coded error keeps its code. */
class DspLogger(private val builder: SdspLoggerFactory.LogBuilder, component: String) {
    private val log: ProgressNotifierSdspLogger = builder.sdspLoggerProgressNotifier(component, ProgressDuration.SHORT)

    fun debug(msg: String?) = log.debug(msg ?: "")
    fun info(msg: String) = log.info(msg)
    /** Highlighted information: the run's summary lines. */
    fun hinfo(msg: String) = log.info(msg)
    fun error(msg: String) = log.error("", msg)
    fun error(msg: String, code: String) = log.error(code, msg)
    fun error(msg: String, t: Throwable) = log.error("", "$msg$t")
    fun error(t: Throwable) = log.error("", t.toString())
    fun stopLoggerValidated() = builder.shutdownValidated()
    fun stopLoggerUnValidated() = builder.shutdownUnvalidated()
}
