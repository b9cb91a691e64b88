package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerEqual
import uni_extensions.common.QuantUtilsKotlin

/**
 * Handler for Equal layers; the output shape comes from calcOutShape on the layer and input
 * shapes, and batchRemoved is not used.
 */
data object EqualHandler : BranoBexHandlerBase<UniLayerEqual> {
    override fun calculateOutShape(
        layer: UniLayerEqual,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> = layer.calcOutShape(inputShapes)
    override val isForwardPropagatable: Boolean = true

    /**
     * Ignores outputIndex and inTypes: every output gets the same per-tensor 8-bit type, with its
     * range taken from minMaxUnsigned for 256 levels.
     */
    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        // todo: write more precise logic. Now always returns the same 8-bit type with 256 levels
        // hint: we can return possible set of values, but this can be too restrictive.
        // it may be better to return min/max and basic precision_scale and
        // tune scale later on specific backend with specific nodes
        return QtypePerTensor(8, QuantUtilsKotlin.minMaxUnsigned(256f))
    }
}
