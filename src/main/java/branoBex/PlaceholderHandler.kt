/*
 * Wraps placeholder layers in a PlaceholderDecorator and leaves output-shape calculation to the
 * layer itself.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerPlaceholder

data object PlaceholderHandler : BranoBexHandlerBase<UniLayerPlaceholder> {

    override fun decorator(branoBex: UniLayerPlaceholder) = PlaceholderDecorator(branoBex)

    /**
     * batchRemoved is ignored; the layer alone decides the shapes.
     */
    override fun calculateOutShape(layer: UniLayerPlaceholder, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

}
