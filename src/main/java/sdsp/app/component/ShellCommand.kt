package sdsp.app.component

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import sdsp.app.utils.OSHelper

/**
 * Measured in minutes where it is used.
 */
const val COMMAND_TIMEOUT = 60L

/**
 * Output and error are combined, with the error part prefixed by "ERROR: ".
 */
fun String.runShellCommandToString(workingDir: File): String = runShellCommand(workingDir).allWithErrorString()

fun String.runShellCommand(workingDir: File): Std {
    val process = runProcess(this, workingDir)
    // The error stream is read on a thread of its own, so a child that fills one pipe while the
    // other is read does not block.
    var err = ""
    val errReader = thread { err = process.errorStream.readWhole() }
    val out = process.inputStream.readWhole()
    errReader.join()
    // Both streams are read to the end first; the wait's result and the exit code are not
    // recorded.
    process.waitFor(COMMAND_TIMEOUT, TimeUnit.MINUTES)
    return Std(out, err)
}

/**
 * An empty list gives null rather than an empty string.
 */
fun List<String>.toStringBlock(): String? = if (isNotEmpty()) joinToString("\n") else null

fun runProcess(command: String, workingDir: File): Process = ProcessBuilder()
    .directory(workingDir)
    .redirectOutput(ProcessBuilder.Redirect.PIPE)
    .redirectError(ProcessBuilder.Redirect.PIPE)
    .command(OSHelper.createCommand(command))
    .start()


// Lines are concatenated without any separator.
private fun InputStream.readWhole(): String = ReadBuffer(this).let { buff ->
    StringBuilder().apply {
        while (buff.read()) {
            append(buff.singleLine)
        }
    }.toString()
}
