// Stand-in for the outside sdsplogger library: builds the log sinks. Each message is one line on the
// output streams, `LEVEL [component] CODE: text` (`LEVEL [component] text` without a code), or one
// JSON object per line {"level","component","context","code","text"} in JSON format, so that a parent
// process can read the messages back. Sanitizer entries replace text (e.g. a folder by an alias);
// there is no progress bar or profiler: the builder only measures its total run time.
package sdsplogger

import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.view.ProgressView
import sdsplogger.progress.OutputAnalyzerFilter
import sdsplogger.progress.ProgressNotifierOutputAnalyzer
import sdsplogger.progress.ProgressNotifierSdspLogger

object SdspLoggerFactory {

    fun progressBarLogBuilder(context: String, level: Level, isJson: Boolean = false, registerShutdownHook: Boolean = true) =
        LogBuilder(context, level, isJson)

    /** The message-code levels, progress view and profiler are not used by the stand-in. */
    fun progressBarLogBuilder(context: String, level: Level, json: Boolean, progressView: ProgressView?,
                              envMessageCodesSetLevel: String, isProgressBar: Boolean,
                              sanitizerMap: Map<String, String>, isProfilerOn: Boolean) =
        LogBuilder(context, level, json, sanitizerMap)

    fun subprocessLogBuilder(context: String, level: Level, isJson: Boolean, registerShutdownHook: Boolean = true) =
        LogBuilder(context, level, isJson)

    class LogBuilder(val context: String, val level: Level, val isJson: Boolean,
                     private val sanitizerMap: Map<String, String> = emptyMap()) {
        private var streams: List<PrintStream> = listOf(System.out)
        private val start = System.currentTimeMillis()
        /** Appended to every component name, to tell two instances in one process apart. */
        var componentSuffix = ""

        fun sdspLoggerProgressNotifier(componentName: String, duration: ProgressDuration) =
            ProgressNotifierSdspLogger(this, componentName + componentSuffix)

        fun sdspLogger(componentName: String): SdspLogger = sdspLoggerProgressNotifier(componentName, ProgressDuration.INSTANT)

        /** Reads a sub-process's log lines back into messages, see [ProgressNotifierOutputAnalyzer]. */
        fun getOutputAnalyzer(componentName: String, duration: ProgressDuration, listener: OutputAnalyzerFilter) =
            ProgressNotifierOutputAnalyzer(this, componentName + componentSuffix, listener)

        fun setOutputStream(vararg s: PrintStream) {
            streams = s.toList()
        }

        fun totalRuntime() = "%.3f s".format((System.currentTimeMillis() - start) / 1000.0)

        /** Also writes every message to this file. */
        fun addLogFile(path: String) {
            streams = streams + PrintStream(File(path).apply { parentFile?.mkdirs() }.outputStream(), true)
        }

        fun shutdownUnvalidated() {
            streams.forEach { it.flush() }
        }

        fun shutdownValidated() = shutdownUnvalidated()

        fun write(level: Level, component: String, code: String?, text: String) {
            if (!level.isMoreSpecificThan(this.level)) return
            val line = if (isJson) {
                buildJsonObject {
                    put("level", level.name())
                    put("component", component)
                    put("context", context)
                    put("code", code ?: "")
                    put("text", text)
                }.toString()
            } else {
                "${level.name()} [$component] " + (if (code.isNullOrEmpty()) text else "$code: $text")
            }
            val clean = sanitizerMap.entries.fold(line) { l, (from, to) -> l.replace(from, to) }
            streams.forEach { it.println(clean) }
        }
    }
}
