// Stand-in for the outside sdsplogger library: runs a sub-program through the shell and reads its
// log lines (the builder's own formats, text or JSON) back into messages, which are logged again
// under the parent's component unless the filter suppresses them.
package sdsplogger.progress

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import message.CodedMessage
import message.IMessage
import message.Severity
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.SdspLoggerFactory
import system.PrintPolicy

/** The exit value, every error message (filtered or not) and all raw output lines of a run. */
data class AnalysedOutput(val exitValue: Int, val collectedMessages: List<IMessage>, val outputLines: List<String>)

/** Decides for each message read from a sub-process whether it is suppressed (true) or logged. */
fun interface OutputAnalyzerFilter {
    fun suppress(msg: IMessage): Boolean
}

class ProgressNotifierOutputAnalyzer(
    private val builder: SdspLoggerFactory.LogBuilder,
    private val component: String,
    private val filter: OutputAnalyzerFilter,
) {
    val collectedMessages = mutableListOf<IMessage>()
    val outputLines = mutableListOf<String>()

    /** A line that is no log message is logged at DEBUG. */
    fun analyse(line: String) {
        outputLines += line
        val msg = parse(line)
        if (msg == null) {
            builder.write(Level.DEBUG, component, null, line)
            return
        }
        if (msg.severity == Severity.ERROR) collectedMessages += msg
        if (!filter.suppress(msg)) builder.write(Level.valueOf(msg.severity.name), component, msg.code, msg.text)
    }

    private fun parse(line: String): IMessage? {
        val (level, code, text) = if (line.startsWith("{")) {
            val o = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return null
            listOf("level", "code", "text").map { o[it]?.jsonPrimitive?.content ?: "" }
        } else {
            val m = TEXT_LINE.matchEntire(line) ?: return null
            listOf(m.groupValues[1], m.groupValues[2], m.groupValues[3])
        }
        val severity = when (level) {
            "TRACE", "DEBUG" -> Severity.DEBUG
            "INFO" -> Severity.INFO
            "WARN" -> Severity.WARN
            "ERROR", "FATAL" -> Severity.ERROR
            else -> return null
        }
        return object : CodedMessage(code, severity, text) {}
    }

    companion object {
        private val TEXT_LINE = Regex("""([A-Z]+) \[[^\]]*] (?:([A-Za-z0-9_]+): )?(.*)""")
    }
}

/** Runs [command] with bash (cmd.exe on Windows), stderr joined to stdout, and waits for it. */
fun runAndAnalyse(
    command: String,
    logBuilder: SdspLoggerFactory.LogBuilder,
    componentName: String,
    policy: PrintPolicy,
    progressDuration: ProgressDuration,
    pauseForDebug: Boolean,
    filterMsg: (IMessage) -> Boolean,
): AnalysedOutput {
    val analyzer = logBuilder.getOutputAnalyzer(componentName, progressDuration) { filterMsg(it) }
    val shell = if (System.getProperty("os.name").lowercase().contains("windows")) listOf("cmd.exe", "/c") else listOf("bash", "-c")
    val process = ProcessBuilder(shell + command).redirectErrorStream(true).start()
    process.outputStream.close()
    process.inputStream.bufferedReader().useLines { lines -> lines.forEach { analyzer.analyse(it) } }
    return AnalysedOutput(process.waitFor(), analyzer.collectedMessages, analyzer.outputLines)
}
