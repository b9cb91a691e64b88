/*
 * Computes average-pooling output shapes from the layer's kernel, stride, padding and data format,
 * and marks the layer forward-propagatable.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerAvgPool

object AvgPoolHandler : BranoBexHandlerBase<UniLayerAvgPool> {
    override val isForwardPropagatable = true

    override fun calculateOutShape(layer: UniLayerAvgPool, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        with(layer) {
            UniLayerAvgPool.calcOutShape(inputShapes, kH, kW, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter, dataFormat)
        }

    override fun decorator(branoBex: UniLayerAvgPool) = AvgPoolDecorator(branoBex)
}
