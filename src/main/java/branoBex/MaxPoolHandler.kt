/*
 * Handles max-pool layers by taking shapes from the layer's calcOutShape, marking them
 * forward-propagatable and value-and-type keeping, and wrapping them in a MaxPoolDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMaxPool

data object MaxPoolHandler : BranoBexHandlerBase<UniLayerMaxPool> {
    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes = true

    override fun calculateOutShape(layer: UniLayerMaxPool, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        layer.calcOutShape(inputShapes)

    override fun decorator(branoBex: UniLayerMaxPool) = MaxPoolDecorator(branoBex)
}
