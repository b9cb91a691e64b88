/*
 * Handles the output layer, whose calcOutShape returns no shapes at all.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerOutput

data object OutputHandler : BranoBexHandlerBase<UniLayerOutput> {
    override fun calculateOutShape(layer: UniLayerOutput, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerOutput.calcOutShape(inputShapes)
}
