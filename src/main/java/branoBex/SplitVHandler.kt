/*
 * Handles variable-size split layers. The output shapes come from the shared split shape
 * calculation, and a SplitVDecorator wraps the layer for other code.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSplit
import uni.model.model.uni.layer.UniLayerSplitV

data object SplitVHandler : BranoBexHandlerBase<UniLayerSplitV> {
    override val isForwardPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    override fun calculateOutShape(layer: UniLayerSplitV, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        // Reuses UniLayerSplit's calculation with the layer's split dimension and split sizes;
        // batchRemoved is not used here.
        return UniLayerSplit.calcOutShape(inputShapes, layer.splitDim, 1, layer.splitSizes)
    }

    override fun decorator(branoBex: UniLayerSplitV): SplitVDecorator {
        return SplitVDecorator(branoBex)
    }
}
