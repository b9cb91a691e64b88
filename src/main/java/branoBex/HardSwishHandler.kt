/*
 * Handler for hard-swish layers: the shape follows the layer's own rule, and backward propagation
 * only lifts the output ml entries to at least 8, keeping the rest of the type.
 */
package branoBex

import kotlin.math.max
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerHardSwish
import uni_extensions.common.Xtype
import uni_extensions.common.withMl

object HardSwishHandler : BranoBexHandlerBase<UniLayerHardSwish> {

    override fun calculateOutShape(layer: UniLayerHardSwish, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerHardSwish.calcOutShape(inputShapes)

    override val isForwardPropagatable = true
    override val isBackPropagatable = true // propagate only data type here

    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype {
        // assume min ml8
        val newMl = Xtype(outDtype).ml.map { max(it, 8f) }
        // For example, ml [6] becomes [8] and [9] stays [9], and every input index gets this
        // result.
        return outDtype.withMl(newMl)
    }
}
