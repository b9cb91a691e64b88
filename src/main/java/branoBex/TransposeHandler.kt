/*
 * Declares a transpose layer forward and backward propagatable and value- and type-keeping, lets
 * the layer compute its own output shapes, and supplies a decorator that exposes its axes.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerTranspose

data object TransposeHandler : BranoBexHandlerBase<UniLayerTranspose> {
    override fun calculateOutShape(
        layer: UniLayerTranspose, inputShapes: List<Shape>, batchRemoved: Boolean,
    ): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    override fun decorator(branoBex: UniLayerTranspose) = TransposeDecorator(branoBex)
}
