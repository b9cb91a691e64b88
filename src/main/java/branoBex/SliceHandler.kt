/*
 * Handler for slice layers; the output shape comes from the layer's name, begin and size, and
 * propagation runs both ways with values and types marked as kept.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSlice

data object SliceHandler : BranoBexHandlerBase<UniLayerSlice> {
    override fun calculateOutShape(layer: UniLayerSlice, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerSlice.calcOutShape(inputShapes, layer.name, layer.begin, layer.size)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true
    override val isKeepingValuesAndTypes = true
}
