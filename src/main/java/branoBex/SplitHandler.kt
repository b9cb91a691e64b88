/*
 * Handler for split layers; the output shape comes from splitDim and numSplit, with null as the
 * last argument, and each layer is wrapped in a SplitDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSplit

data object SplitHandler : BranoBexHandlerBase<UniLayerSplit> {
    override fun calculateOutShape(layer: UniLayerSplit, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerSplit.calcOutShape(inputShapes, layer.splitDim, layer.numSplit, null)

    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes = true

    override fun decorator(branoBex: UniLayerSplit) = SplitDecorator(branoBex)
}
