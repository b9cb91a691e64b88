/*
 * Gives a top-k layer two outputs: output 0 takes the first input's type unchanged and output 1 is
 * signedInt32, while shapes come from the layer itself.
 */
package branoBex

import sdsplogger.ErrorCode
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerTopK
import uni_extensions.common.signedInt32

data object TopKHandler : BranoBexHandlerBase<UniLayerTopK> {
    override fun calculateOutShape(
        layer: UniLayerTopK,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable: Boolean get() = true
    /**
     * Marked as keeping values and types, in line with output 0 reusing the input type.
     */
    override val isKeepingValuesAndTypes: Boolean get() = true

    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        return when (outputIndex) {
            // An empty inTypes makes first() throw NoSuchElementException.
            0 -> inTypes.first()
            1 -> signedInt32
            else -> ErrorCode.GeneralError.fail("Got output index $outputIndex for $layer")
        }
    }
}
