/*
 * Input, output and sidepass amounts, with their sum computed at construction.
 */
package ta

data class MemoryUsage(val input: Int, val output: Int, val sidepass: Int) {
    val total: Int = this.input + this.output + this.sidepass
}
