/*
 * Handler for softmax layers that supports only forward propagation of types.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerSoftmax
import uni_extensions.common.QuantUtilsKotlin

data object SoftmaxHandler : BranoBexHandlerBase<UniLayerSoftmax> {
    override fun calculateOutShape(layer: UniLayerSoftmax, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerSoftmax.calcOutShape(inputShapes)

    override val isForwardPropagatable = true

    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        // The bit width follows the first input's valueNBits, while the range is always the
        // unsigned one built from 1f; an empty inTypes throws NoSuchElementException.
        return QtypePerTensor(inTypes.first().valueNBits, QuantUtilsKotlin.minMaxUnsigned(1f))
    }
}
