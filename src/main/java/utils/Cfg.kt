/*
 * Holds the kernel, stride, padding and rate settings of a 2D window operation and rejects invalid
 * values as soon as it is constructed.
 */
package utils

data class Cfg(
        val kH: Int,
        val kW: Int,
        val sH: Int,
        val sW: Int,
        val pHBefore: Int,
        val pHAfter: Int,
        val pWBefore: Int,
        val pWAfter: Int,
        val rate0: Int = 1,
        val rate1: Int = 1
) {
    /**
     * Kernel and stride sizes must be at least 1 and each padding at least 0; a failing check
     * throws IllegalArgumentException.
     */
    init {
        require(kH > 0) { "k0 must be > 0. Actual: $kH" }
        require(kW > 0) { "k1 must be > 0. Actual: $kW" }
        require(sH > 0) { "s0 must be > 0. Actual: $sH" }
        require(sW > 0) { "s1 must be > 0. Actual: $sW" }
        require(pHBefore >= 0) { "p00 must be > 0. Actual: $pHBefore" }
        require(pHAfter >= 0) { "p01 must be > 0. Actual: $pHAfter" }
        require(pWBefore >= 0) { "p10 must be > 0. Actual: $pWBefore" }
        require(pWAfter >= 0) { "p11 must be > 0. Actual: $pWAfter" }
    }
}
