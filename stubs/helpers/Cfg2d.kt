// Stand-in for the outside helpers library: 2-D window settings of convolutions and pools.
package helpers

import altair.dnn.convert.memcalc.api.JWindowDesc

/** Kernel, stride and padding of a 2-D window (W padding first) and its dilation rates [rh], [rw]. */
data class Cfg2d(
    val kh: Int, val kw: Int, val sh: Int, val sw: Int,
    val pwBefore: Int, val pwAfter: Int, val phBefore: Int, val phAfter: Int,
    val rh: Int = 1, val rw: Int = 1,
) {
    /** The same window as the DSP memory calculation takes it. */
    fun jWindowDesc() = JWindowDesc(kh, kw, sh, sw, phBefore, phAfter, pwBefore, pwAfter, rh, rw)
}

/** The window of a transposed convolution (H padding first). */
data class Cfg2dTranspose(
    val kh: Int, val kw: Int, val sh: Int, val sw: Int,
    val phBefore: Int, val phAfter: Int, val pwBefore: Int, val pwAfter: Int,
) {
    /** The stride-1 window that runs over the stride-spread input: each padding p becomes k - 1 - p. */
    fun toCfg2d() = Cfg2d(kh, kw, 1, 1, kw - 1 - pwBefore, kw - 1 - pwAfter, kh - 1 - phBefore, kh - 1 - phAfter)
}
