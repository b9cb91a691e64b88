/*
 * Handler for sigmoid layers that sets the output to an 8-bit per-tensor type and, in back
 * propagation, picks an 8-bit signed input type.
 */
package branoBex

import kotlin.math.min
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerSigmoid
import uni_extensions.common.QuantUtilsKotlin
import uni_extensions.common.Xtype

data object SigmoidHandler : BranoBexHandlerBase<UniLayerSigmoid> {
    override fun calculateOutShape(layer: UniLayerSigmoid, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerSigmoid.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true

    /**
     * The output type is constant: 8 bits with the unsigned range built from 1f, whatever the
     * input types are.
     */
    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype =
        QtypePerTensor(8, QuantUtilsKotlin.minMaxUnsigned(1f))

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype {
        if (outDtype is Dfloat)
            return inDtypes[inputIndex]

        // This reads the first input's type for every inputIndex.
        val inputXtype = Xtype(inDtypes.first())

        // A float input gets 8; otherwise ml0 is capped at 8, so 3 stays 3 and 12 becomes 8.
        val newInputML = if (inputXtype.isFloat) 8f else min(inputXtype.ml0(), 8f)
        return QuantUtilsKotlin.signedPerTensor(8, newInputML)
    }
}
