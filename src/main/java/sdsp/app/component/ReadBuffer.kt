/*
 * Reads a stream one line at a time. Each read() call moves to the next line, and singleLine
 * returns the current one. singleLine is empty until the first successful read().
 */
package sdsp.app.component

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class ReadBuffer(inputStream: InputStream) {

    private val reader: BufferedReader = BufferedReader(InputStreamReader(inputStream))
    private var line: String = ""
        private set
    private var oldLen = 0

    val singleLine: String
        get() = line

    /**
     * Returns false at end of stream and keeps the last line that was read.
     */
    fun read(): Boolean {
        val nextLine = reader.readLine()
        return if (nextLine == null) {
            false
        } else {
            this.oldLen = this.line.length
            this.line = nextLine.replace("\n", " ").replace("\r", "")
            true
        }
    }

}
