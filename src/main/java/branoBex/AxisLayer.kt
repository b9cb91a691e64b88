package branoBex

import uni_extensions.common.Utils

interface AxisLayer : Decoration {
    val axis: Int
    /** The input's rank, which the axis counts in: the first output's, unless the layer drops the axis. */
    val rank: Int get() = branoBex.outShapes.first().rank
    /**
     * For example, axis -1 with rank 4 gives 3.
     */
    val dims: Int get() = AxisLayer.dims(axis, rank)
    companion object {
        // Negative axes count from the end of the shape
        fun dims(axis: Int, rank: Int) = Utils.fixIf(axis, axis < 0) { rank + it }
    }
}
