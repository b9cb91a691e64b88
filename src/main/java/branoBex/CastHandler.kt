/*
 * Handles cast layers: the output shape comes only from the input shapes through
 * UniLayerCast.calcOutShape, and the handler reports that values and types are kept.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerCast

data object CastHandler : BranoBexHandlerBase<UniLayerCast> {
    override fun calculateOutShape(layer: UniLayerCast, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerCast.calcOutShape(inputShapes)
    }

    override val isKeepingValuesAndTypes: Boolean
        get() = true
}
