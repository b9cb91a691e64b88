/*
 * Handles a two-input top-k gather layer: the layer computes its own output shapes, forward
 * propagation passes the first input's type to the single output, and backward propagation maps
 * each of the two inputs to a type.
 */
package branoBex

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerTopKGather
import uni_extensions.common.signedInt32

data object TopKGatherHandler : BranoBexHandlerBase<UniLayerTopKGather> {
    override fun calculateOutShape(
        layer: UniLayerTopKGather,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true

    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        (inTypes.size shouldEqual 2) orFail { "Got ${inTypes.size} for $layer" }
        return when (outputIndex) {
            0 -> inTypes.first()
            else -> ErrorCode.GeneralError.fail("Got output index $outputIndex for $layer")
        }
    }

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer) = when (inputIndex) {
        0 -> inDtypes[0]
        // The second input is always given signedInt32, independent of outDtype.
        1 -> signedInt32
        else -> ErrorCode.GeneralError.fail("Got output index $inputIndex, but there are 2 inputs to $layer")
    }

    /**
     * Supplies the decorator that exposes this layer's axis.
     */
    override fun decorator(branoBex: UniLayerTopKGather): TopKGatherDecorator {
        return TopKGatherDecorator(branoBex)
    }
}
