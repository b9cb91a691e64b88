// Stand-in for the outside sdsplogger library: builds the log sinks. Each message is one line on the
// output streams, `LEVEL [component] CODE: text` (`LEVEL [component] text` without a code), or one
// JSON object per line {"level","component","context","code","text"} in JSON format, so that a parent
// process can read the messages back.
package sdsplogger

import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.progress.ProgressNotifierSdspLogger

object SdspLoggerFactory {

    fun progressBarLogBuilder(context: String, level: Level, isJson: Boolean = false, registerShutdownHook: Boolean = true) =
        LogBuilder(context, level, isJson)

    fun subprocessLogBuilder(context: String, level: Level, isJson: Boolean, registerShutdownHook: Boolean = true) =
        LogBuilder(context, level, isJson)

    class LogBuilder(val context: String, val level: Level, val isJson: Boolean) {
        private var streams: List<PrintStream> = listOf(System.out)
        /** Appended to every component name, to tell two instances in one process apart. */
        var componentSuffix = ""

        fun sdspLoggerProgressNotifier(componentName: String, duration: ProgressDuration) =
            ProgressNotifierSdspLogger(this, componentName + componentSuffix)

        /** Also writes every message to this file. */
        fun addLogFile(path: String) {
            streams = streams + PrintStream(File(path).apply { parentFile?.mkdirs() }.outputStream(), true)
        }

        fun shutdownUnvalidated() {
            streams.forEach { it.flush() }
        }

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
            streams.forEach { it.println(line) }
        }
    }
}
