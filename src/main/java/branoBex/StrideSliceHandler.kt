/*
 * Handles strided slice layers. Forward propagation, back propagation and keeping values and types
 * all report true.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerStrideSlice

data object StrideSliceHandler : BranoBexHandlerBase<UniLayerStrideSlice> {
    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    override fun calculateOutShape(
        layer: UniLayerStrideSlice,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> {
        // The shape comes from the layer instance itself, and batchRemoved plays no part in it.
        return layer.calcOutShape(inputShapes)
    }
}
