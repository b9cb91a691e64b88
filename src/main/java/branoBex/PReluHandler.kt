/*
 * Handles the PReLU layer: only the first input shape passes through, and the layer propagates
 * both forward and backward.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerPRelu

data object PReluHandler : BranoBexHandlerBase<UniLayerPRelu> {
    override fun calculateOutShape(
        layer: UniLayerPRelu,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = UniLayerPRelu.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true
}
