/*
 * Computes output shapes for UniLayerAbs layers from the input shapes alone, ignoring the layer
 * and batchRemoved.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerAbs

object AbsHandler : BranoBexHandlerBase<UniLayerAbs> {
    override fun calculateOutShape(layer: UniLayerAbs, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        UniLayerAbs.calcOutShape(inputShapes)
}
