/*
 * Handles the pad layer; its calcOutShape adds each dim's before and after padding to the input.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerPad

data object PadHandler : BranoBexHandlerBase<UniLayerPad> {
    override fun calculateOutShape(
        layer: UniLayerPad,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = layer.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes = true
}
