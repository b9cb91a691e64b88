// Stand-in for the outside altair quantisation helpers.
package altair.dnn.common.util

import kotlin.math.abs

object QuantUtils {
    /** The least ml that clips none of [clip]; the bit width and the two flags do not change it here. */
    @Suppress("UNUSED_PARAMETER")
    fun singleMlNoClippingJava(clip: List<Float>, nBits: Int, b1: Boolean, b2: Boolean): Float = clip.maxOf { abs(it) }
}
