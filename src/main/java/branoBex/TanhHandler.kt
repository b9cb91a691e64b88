/*
 * Describes how a tanh layer's shapes and quantized types are derived: the output shape comes from
 * UniLayerTanh's static helper, and both propagation directions return fixed 8-bit per-tensor
 * types without reading the incoming types.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerTanh
import uni_extensions.common.minMaxSigned
import uni_extensions.common.signedPerTensor

data object TanhHandler : BranoBexHandlerBase<UniLayerTanh> {
    override fun calculateOutShape(
        layer: UniLayerTanh,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ): List<Shape> {
        return UniLayerTanh.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true

    override fun forwardPropagate(
        outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer,
    ): Dtype {
        // Tanh output stays within magnitude 1, so the output type is 8-bit with the range from
        // minMaxSigned(1f), whatever inTypes holds.
        return QtypePerTensor(8, minMaxSigned(1f))
    }

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer) =
        signedPerTensor(8, 4f)
}
