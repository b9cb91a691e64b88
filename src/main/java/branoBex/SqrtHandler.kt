/*
 * Handles square-root layers by supplying only the output shape; every other handler property
 * stays as the base defines it.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSqrt

data object SqrtHandler : BranoBexHandlerBase<UniLayerSqrt> {
    override fun calculateOutShape(layer: UniLayerSqrt, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerSqrt.calcOutShape(inputShapes)
    }
}
