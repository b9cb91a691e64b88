/*
 * Compares Window and Padding field by field, which checks the same fields as the data classes'
 * own equality.
 */
package layers

object LayerUtils {
    fun isWindowEquals(first: Window, second: Window) = first.k0 == second.k0 && first.k1 == second.k1 && first.s0 == second.s0 && first.s1 == second.s1
    fun isPaddingEquals(first: Padding, second: Padding) = first.p00 == second.p00 && first.p01 == second.p01 && first.p10 == second.p10 && first.p11 == second.p11
}
