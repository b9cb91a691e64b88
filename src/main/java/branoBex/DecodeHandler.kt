/*
 * Types the output of decode layers as a 16-bit signed quantized value; its multipliers come
 * either from the layer's clipping list or from the second input.
 */
package branoBex

import altair.dnn.common.util.QuantUtils

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerDecode

import uni_extensions.common.QtypeSignedness
import uni_extensions.common.Xtype

data object DecodeHandler : BranoBexHandlerBase<UniLayerDecode>{
    override fun calculateOutShape(
        layer: UniLayerDecode,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> {
        return UniLayerDecode.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable =  true

    override fun forwardPropagate(
        outputIndex: Int,
        inTypes: List<Dtype>,
        layer: UniLayer
    ): Dtype {
        // The cast throws if the handler is given a layer of another type.
        val clip = (layer as UniLayerDecode).clippingList
        // Without clipping values the multipliers of the second input are reused
        val ml = if(clip.isEmpty()) Xtype(inTypes[1]).ml else listOf(QuantUtils.singleMlNoClippingJava(clip, 16, true, false))
        // The same 16-bit signed format is used in both branches; only the multiplier list
        // differs.
        return Xtype.fromSignedness(QtypeSignedness.QtypeSigned, ml, -1, 16).uniDtype
    }
}
