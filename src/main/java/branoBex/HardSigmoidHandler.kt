/*
 * Handler for hard-sigmoid layers: the output shape follows the layer's own rule, forward
 * propagation always gives an 8-bit per-tensor type, and backward propagation derives the input
 * type from the output type.
 */
package branoBex

import kotlin.math.min
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerHardSigmoid
import uni_extensions.common.QuantUtilsKotlin
import uni_extensions.common.Xtype

object HardSigmoidHandler : BranoBexHandlerBase<UniLayerHardSigmoid> {

    override fun calculateOutShape(layer: UniLayerHardSigmoid, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerHardSigmoid.calcOutShape(inputShapes)

    override val isForwardPropagatable = true

    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        val outputMaxValue = 1f // since hardsigmoid output maps between [0, +1]
        // The range comes from an unsigned min/max for a top value of 1, whatever the input types
        // are.
        return QtypePerTensor(8, QuantUtilsKotlin.minMaxUnsigned(outputMaxValue))
    }

    override val isBackPropagatable = true

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype =
        if(outDtype is Dfloat) inDtypes[inputIndex]
        else{
            val inputXtype = Xtype(inDtypes.first())
            // A float first input gets ml 8; otherwise its ml0 is capped at 8, so 10 gives 8 and 5
            // stays 5.
            val newInputML = if(inputXtype.isFloat) 8f else min(inputXtype.ml0(), 8f)
            QuantUtilsKotlin.signedPerTensor(8, newInputML)
        }
}
