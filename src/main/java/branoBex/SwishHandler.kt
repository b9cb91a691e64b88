/*
 * Handles swish layers. The output shape comes from UniLayerSwish, and back propagation derives an
 * input dtype from the output dtype.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerSwish

import uni_extensions.common.Xtype
import uni_extensions.common.withMl

data object SwishHandler : BranoBexHandlerBase<UniLayerSwish> {
    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true

    override fun calculateOutShape(layer: UniLayerSwish, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerSwish.calcOutShape(inputShapes)
    }

    /**
     * The result ignores inputIndex, inDtypes and layer, so every input gets the same dtype. For
     * example, ml values [4, 12] become [8f, 12f].
     */
    override fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype {
        // every ml value of the output type is raised to at least 8
        val newMl = Xtype(outDtype).ml.map { maxOf(it.toFloat(), 8f) }
        return outDtype.withMl(newMl)
    }
}
