// Stand-in for the outside DSP common library: a CSV file writer and a pair.
package dsp.common

import java.io.File

/** Writes one comma-separated line per row; a value holding a comma or quote is quoted. */
class CsvToolWrite(path: String) {
    private val writer = File(path).bufferedWriter()

    fun writeNext(row: Array<String>) {
        writer.write(row.joinToString(",") { if (it.any { c -> c == ',' || c == '"' }) "\"${it.replace("\"", "\"\"")}\"" else it })
        writer.newLine()
    }

    fun close() = writer.close()
}

data class Tuple2<A, B>(val first: A, val second: B)
