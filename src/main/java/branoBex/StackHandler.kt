/*
 * Handles stack layers. Forward propagation and keeping values and types report true, and layers
 * are wrapped in StackDecorator to expose their axis.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerStack

data object StackHandler : BranoBexHandlerBase<UniLayerStack> {
    override val isForwardPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    override fun decorator(branoBex: UniLayerStack): StackDecorator {
        return StackDecorator(branoBex)
    }

    override fun calculateOutShape(layer: UniLayerStack, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        // The layer name is passed along with the axis; batchRemoved is ignored.
        return UniLayerStack.calcOutShape(inputShapes, layer.name, layer.axis)
    }
}
