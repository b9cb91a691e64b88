/*
 * Four padding amounts, filled as height before and after, then width before and after.
 */
package layers

data class Padding(val p00: Int, val p01: Int, val p10: Int, val p11: Int)
