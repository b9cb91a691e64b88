/*
 * Supplies the resize layer's handler; it takes the output shape from the layer's own calculation
 * and wraps each layer in a ResizeDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerResize

data object ResizeHandler : BranoBexHandlerBase<UniLayerResize> {
    override fun calculateOutShape(layer: UniLayerResize, inputShapes: List<Shape>, batchRemoved: Boolean) =
        layer.calcOutShape(inputShapes, batchRemoved)

    override val isForwardPropagatable = true

    override fun decorator(branoBex: UniLayerResize) = ResizeDecorator(branoBex)

}
