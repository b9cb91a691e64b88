/*
 * Delegates output shapes of multiply layers to the layer's own calcOutShape without using
 * batchRemoved.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMul

data object MulHandler : BranoBexHandlerBase<UniLayerMul> {
    override fun calculateOutShape(layer: UniLayerMul, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        layer.calcOutShape(inputShapes)
}
