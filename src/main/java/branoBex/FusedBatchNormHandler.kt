/*
 * Handler for fused batch norm layers, whose output shape depends only on the input shapes.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerFusedBatchNorm

data object FusedBatchNormHandler : BranoBexHandlerBase<UniLayerFusedBatchNorm> {
    override fun calculateOutShape(layer: UniLayerFusedBatchNorm, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerFusedBatchNorm.calcOutShape(inputShapes)
}
