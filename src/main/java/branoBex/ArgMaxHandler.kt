/*
 * Handles UniLayerArgMax layers. Output shapes come from the inputs, the layer's axis and its
 * name. Forward propagation reports a fixed output type, and the decorator exposes the axis
 * through AxisLayer.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerArgMax
import uni_extensions.common.QuantUtilsKotlin

object ArgMaxHandler : BranoBexHandlerBase<UniLayerArgMax> {
    override fun calculateOutShape(layer: UniLayerArgMax, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape>
            = UniLayerArgMax.calcOutShape(inputShapes, layer.axis, layer.name)
    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes: Boolean = true
    /**
     * Ignores the output index and input types, so every output is typed
     * QuantUtilsKotlin.signedInt16.
     */
    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype =
        QuantUtilsKotlin.signedInt16
    override fun decorator(branoBex: UniLayerArgMax) = ArgMaxDecorator(branoBex)
}
