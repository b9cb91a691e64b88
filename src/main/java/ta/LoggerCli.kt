/*
 * Base Clikt command that reads the logger options, sets up the shared Logger and only then hands
 * control to the subclass. Because run is final, every subclass gets an initialised Logger before
 * runWithLogger starts. The context defaults to "not-set", the format to TEXT_PROGRESS_BAR and the
 * level to INFO.
 */
package ta

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice

import org.apache.logging.log4j.Level

import progress.model.ProgressDuration

abstract class LoggerCli(private val componentName: String, private val duration: ProgressDuration) : CliktCommand(help = "") {
    val context: String by option("--logger-context", help = "context for sdsplogger").default("not-set")
    val runningAsSubProcess: Boolean by option("--ci", help = "running as subprocess").flag(default = false)
    /**
     * Choices are matched ignoring case, so "json" selects JSON.
     */
    private val loggerFormat: LoggerFormat by option(
        "--logger-format",
        help = "Set the log format of the logger output to TEXT human readable or JSON machine readable",
    )
        .choice(
            "JSON" to LoggerFormat.JSON,
            "TEXT" to LoggerFormat.TEXT,
            "TEXT-PROGRESS-BAR" to LoggerFormat.TEXT_PROGRESS_BAR,
            ignoreCase = true,
        )
        .default(LoggerFormat.TEXT_PROGRESS_BAR)
    /**
     * Nullable because it has no default; run substitutes INFO when the option is absent.
     */
    private val loggerLevel: Level? by option(
        "--logger-level",
        help = "Set the log level for printing (WARN/ERROR also will shutdown progress-bar)",
    ).choice(
        "TRACE" to Level.TRACE,
        "DEBUG" to Level.DEBUG,
        "INFO" to Level.INFO,
        "WARN" to Level.WARN,
        "ERROR" to Level.ERROR,
        "OFF" to Level.OFF,
        ignoreCase = true,
    )

        final override fun run() {
            val level = loggerLevel ?: Level.INFO
            // Only JSON sets isJson to true; TEXT and TEXT_PROGRESS_BAR both pass false.
            Logger.init(
                context,
                loggerFormat == LoggerFormat.JSON,
                level,
                componentName,
                duration,
                runningAsSubProcess,
            )
            runWithLogger()
        }
    /**
     * Subclass entry point, called after Logger.init has completed.
     */
    abstract fun runWithLogger()

}
