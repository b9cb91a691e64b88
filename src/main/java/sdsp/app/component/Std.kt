/*
 * Joins a process's stdout and stderr into one text. A newline goes between them only when both
 * are non-empty, and the error part can carry a prefix.
 */
package sdsp.app.component

data class Std(val out: String, val err: String) {

    private val errWithErrorString: String = "ERROR: $err"

    private val separator get() = if (out.isNotEmpty()) "\n" else ""

    private fun getError(withErrorString: Boolean) =
        if (err.isEmpty()) ""
        else "${separator}${if (withErrorString) errWithErrorString else err}"

    fun all() = "${out}${getError(withErrorString = false)}"

    fun allWithErrorString() = "${out}${getError(withErrorString = true)}"

    /**
     * Reports failure if stderr has any text, or if stdout contains "error" in any letter case.
     */
    fun hasError() = err.isNotEmpty() || out.uppercase().contains("ERROR")

}
