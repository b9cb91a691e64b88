/*
 * Handler for group-norm layers, whose output shape depends on the inputs, the layer name and the
 * group count.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerGroupNorm

object GroupNormHandler : BranoBexHandlerBase<UniLayerGroupNorm> {
    /**
     * Wraps the layer so that callers can read numGroups.
     */
    override fun decorator(branoBex: UniLayerGroupNorm) = GroupNormDecorator(branoBex)

    override fun calculateOutShape(layer: UniLayerGroupNorm, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerGroupNorm.calcOutShape(inputShapes, layer.name, layer.numGroups)
}
