/*
 * Computes batch-norm output shapes from the input shapes alone and wraps layers in a
 * BatchNormDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerBatchNorm

object BatchNormHandler : BranoBexHandlerBase<UniLayerBatchNorm> {
    /**
     * Neither the layer nor batchRemoved affects the result.
     */
    override fun calculateOutShape(layer: UniLayerBatchNorm, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        UniLayerBatchNorm.calcOutShape(inputShapes)

    override fun decorator(branoBex: UniLayerBatchNorm) = BatchNormDecorator(branoBex)
}
