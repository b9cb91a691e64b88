/*
 * Decides whether a 2D convolution needs a scratch buffer: grouped convolutions do, and so do
 * those that pass the small-channel test on channels, kernel, strides and dilation.
 */
package utils

import kotlin.math.ceil
import kotlin.math.floor

object Conv2dUtils {

    /**
     * Keeps the kernel, sets strides and rates to 1, and sets each padding to a kernel extent
     * minus one minus a source padding, e.g. kH 3 with pWBefore 1 gives pHBefore 1.
     */
    fun Cfg.toCfg2D() = Cfg(kH,kW,1,1,kH -1 - pWBefore,kH - 1 - pWAfter,kW -1 -pHBefore,kW -1 -pHAfter,)
    fun conv2dHasScratch(
            k0: Int,
            k1: Int,
            s0: Int,
            s1: Int,
            rate0: Int,
            rate1: Int,
            group: Int,
            filterCi: Int,
            filterCo: Int
    ): Boolean {
        val isGrConv = group > 1
        val isOutSimdOpt = isSmallNumOfChannelsOpt(
                filterCi, filterCo, s0,
                s1, k0, k1, rate0 != 1 || rate1 != 1
        )
        return isGrConv || isOutSimdOpt
    }

    // True when the padded input channels fit into the L1-sized tile for the small-channel path.
    private fun isSmallNumOfChannelsOpt(
            c: Int,
            m: Int,
            s0: Int,
            s1: Int,
            k0: Int,
            k1: Int,
            isDilated: Boolean
    ): Boolean {
        // Example: a 3x3 kernel gives tile width 34 and bound floor(262144/102)=2570, while 64
        // input channels round up to 256, so they fit.
        val khPaddedTo3 = ceil(k0 / 3.0).toInt() * 3
        val kWPaddedTo3 = ceil(k1 / 3.0).toInt() * 3

        val outWMinTileSize = 32 + kWPaddedTo3 - 1
        val maxInChSize =
                floor(262144.0 / (khPaddedTo3.toDouble() * outWMinTileSize))
                        .toInt()

        val cInAfterPaddingTo32and8 = ceil(c / 256.0).toInt() * 256
        val numOfCinEnterInL1 = maxInChSize >= cInAfterPaddingTo32and8

        return m <= 16 && k0 <= 18 && k1 <= 18 && s0 == 1 && s1 == 1 && !isDilated &&
                numOfCinEnterInL1
    }
}
