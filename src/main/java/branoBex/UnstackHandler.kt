/*
 * Computes unstack output shapes with UniLayerUnstack's static helper and marks the layer forward
 * propagatable and value- and type-keeping, with a decorator exposing its axis.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerUnstack

data object UnstackHandler : BranoBexHandlerBase<UniLayerUnstack> {
    override fun calculateOutShape(layer: UniLayerUnstack, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        // The layer name, axis and batchRemoved are all forwarded.
        return UniLayerUnstack.calcOutShape(inputShapes, layer.name, layer.axis, batchRemoved)
    }

    override val isForwardPropagatable: Boolean get() = true
    override val isKeepingValuesAndTypes: Boolean get() = true
    override fun decorator(branoBex: UniLayerUnstack) = UnstackDecorator(branoBex)
}
