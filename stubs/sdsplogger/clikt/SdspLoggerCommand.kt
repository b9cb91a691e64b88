// Stand-in for the outside sdsplogger library's clikt command: it owns the logger options and
// --version, builds the LogBuilder, hands it to the program, and turns an SdspFailException into the
// exit code of its error code.
package sdsplogger.clikt

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.versionOption
import com.github.ajalt.clikt.parameters.types.choice
import kotlin.system.exitProcess
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.SdspFailException
import sdsplogger.SdspLoggerFactory

abstract class SdspLoggerCommand(context: String, version: String) : CliktCommand() {
    private val loggerFormat by option("--logger-format", help = "log format: TEXT, TEXT-PROGRESS-BAR or JSON")
        .choice("JSON", "TEXT", "TEXT-PROGRESS-BAR", ignoreCase = true).default("TEXT-PROGRESS-BAR")
    private val loggerLevel by option("--logger-level", help = "log level")
        .choice(*listOf(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.OFF)
            .map { it.name() to it }.toTypedArray(), ignoreCase = true).default(Level.INFO)
    private val loggerContext by option("--logger-context", help = "context for sdsplogger").default(context)
    private val loggerComponentSuffix by option("--logger-component-suffix", help = "suffix of the logger components").default("")

    init {
        versionOption(version, message = { it })
    }

    abstract fun runWithLoggerBuilder(logBuilder: SdspLoggerFactory.LogBuilder)

    override fun run() {
        val logBuilder = SdspLoggerFactory.progressBarLogBuilder(loggerContext, loggerLevel, loggerFormat == "JSON")
        logBuilder.componentSuffix = loggerComponentSuffix
        try {
            runWithLoggerBuilder(logBuilder)
        } catch (e: SdspFailException) {
            logBuilder.sdspLoggerProgressNotifier(commandName, ProgressDuration.INSTANT).error(e.errorCode.code ?: "", e.message)
            throw ProgramResult(e.errorCode.returnValue)
        } finally {
            logBuilder.shutdownUnvalidated()
        }
    }

    /** Runs the command and returns its exit code instead of leaving the JVM. */
    fun callMain(args: List<String>): Int = try {
        parse(args)
        0
    } catch (e: CliktError) {
        echoFormattedHelp(e)
        e.statusCode
    }

    fun sdspMain(args: Array<String>): Nothing = exitProcess(callMain(args.toList()))
}
