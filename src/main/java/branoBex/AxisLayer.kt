package branoBex

import uni_extensions.common.Utils

interface AxisLayer : Decoration {
    val axis: Int
    /**
     * Uses the first output's rank; for example, axis -1 with rank 4 gives 3.
     */
    val dims: Int get() = AxisLayer.dims(axis, branoBex.outShapes.first().rank)
    companion object {
        // Negative axes count from the end of the shape
        fun dims(axis: Int, rank: Int) = Utils.fixIf(axis, axis < 0) { rank + it }
    }
}
