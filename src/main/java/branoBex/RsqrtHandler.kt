/*
 * Handler for rsqrt layers; the output shape is computed from the input shapes alone.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerRsqrt

data object RsqrtHandler : BranoBexHandlerBase<UniLayerRsqrt> {
    override fun calculateOutShape(layer: UniLayerRsqrt, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerRsqrt.calcOutShape(inputShapes)
}
