/*
 * Handles squeeze layers. Forward propagation, back propagation and keeping values and types all
 * report true, and layers are wrapped in SqueezeDecorator so their squeeze dimensions are exposed
 * as axes.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSqueeze

data object SqueezeHandler : BranoBexHandlerBase<UniLayerSqueeze> {
    override val isForwardPropagatable: Boolean
        get() = true
    override val isBackPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    override fun decorator(branoBex: UniLayerSqueeze): SqueezeDecorator {
        return SqueezeDecorator(branoBex)
    }

    override fun calculateOutShape(layer: UniLayerSqueeze, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }
}
