/*
 * Handler for Gelu layers: the output shape follows the layer's own shape rule, and backward
 * propagation raises each output ml entry to at least 8.
 */
package branoBex

import kotlin.math.max
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerGelu
import uni_extensions.common.Xtype
import uni_extensions.common.withMl

object GeluHandler : BranoBexHandlerBase<UniLayerGelu> {
    override fun calculateOutShape(layer: UniLayerGelu, inputShapes: List<Shape>, batchRemoved: Boolean) = UniLayerGelu.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype {
        // assume min ml8 for output
        val newMl = Xtype(outDtype).ml.map { max(it, 8f) }
        // For example, output ml [4, 12] becomes [8, 12], and the rest of the output type is kept.
        return outDtype.withMl(newMl)
    }
}
