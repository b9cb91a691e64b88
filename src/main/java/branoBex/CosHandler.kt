/*
 * Describes cosine layers: the output shape comes from UniLayerCos.calcOutShape, and the handler
 * can propagate quantized types in both directions.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerCos

import uni_extensions.common.QuantUtilsKotlin

data object CosHandler : BranoBexHandlerBase<UniLayerCos>{
    override fun calculateOutShape(
        layer: UniLayerCos,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> {
        return UniLayerCos.calcOutShape(inputShapes)
    }

    /**
     * Both flags are true, which marks forwardPropagate and backPropagate below as meaningful for
     * this layer.
     */
    override val isForwardPropagatable =  true

    override val isBackPropagatable =  true

    /**
     * Ignores outputIndex and inTypes, so every output is typed as 8-bit per-tensor with the range
     * from minMaxSigned(1f).
     */
    override fun forwardPropagate(
        outputIndex: Int,
        inTypes: List<Dtype>,
        layer: UniLayer
    ): Dtype =  QtypePerTensor(8, QuantUtilsKotlin.minMaxSigned(1f))

    /**
     * Returns the same signedPerTensor(8, 4f) type for every input, independent of the output
     * type.
     */
    override fun backPropagate(
        inputIndex: Int,
        inDtypes: List<Dtype>,
        outDtype: Dtype,
        layer: UniLayer
    ): Dtype = QuantUtilsKotlin.signedPerTensor(8,4f)

}
