/*
 * Handles the norm layer: output shapes follow the shared norm/reduce rule over its axes and
 * keepDims, and NormDecorator wraps it.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerNorm

data object NormHandler : BranoBexHandlerBase<UniLayerNorm> {
    override fun calculateOutShape(
        layer: UniLayerNorm,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = normOrReduceCalcOutShape(inputShapes, layer.axes, layer.keepDims)

    override val isForwardPropagatable = true
    override fun decorator(branoBex: UniLayerNorm) = NormDecorator(branoBex)
}
