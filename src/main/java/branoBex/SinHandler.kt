/*
 * Handler for sine layers that assigns fixed 8-bit per-tensor types in both directions, whatever
 * the layer and the incoming types are.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerSin
import uni_extensions.common.QuantUtilsKotlin

data object SinHandler : BranoBexHandlerBase<UniLayerSin> {
    override fun calculateOutShape(layer: UniLayerSin, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerSin.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true

    /**
     * The output uses the signed range built from 1f.
     */
    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype =
        QtypePerTensor(8, QuantUtilsKotlin.minMaxSigned(1f))

    /**
     * Every input gets a signed 8-bit type with 4f, even when outDtype is float.
     */
    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype =
        QuantUtilsKotlin.signedPerTensor(8, 4f)
}
