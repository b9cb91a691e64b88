/*
 * Parses a decimal or "0x"-prefixed hexadecimal string as a Long, so "0x1F" gives 31.
 */
package sdsp.app.utils

object Hexadecimal {
    fun String.castToInt(): Long {
        return if (this.startsWith("0x")) { this.substring(2).toLong(16) } else { this.toLong() }
    }
}
