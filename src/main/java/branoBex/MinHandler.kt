/*
 * Computes min-layer output shapes through the layer's own calcOutShape; the batchRemoved flag is
 * not used here.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMin

data object MinHandler : BranoBexHandlerBase<UniLayerMin> {
    override fun calculateOutShape(layer: UniLayerMin, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        layer.calcOutShape(inputShapes)
}
