/*
 * Delegates shape calculation to the layer instance's own calcOutShape; batchRemoved is ignored.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerAdd

object AddHandler : BranoBexHandlerBase<UniLayerAdd> {
    override fun calculateOutShape(layer: UniLayerAdd, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        layer.calcOutShape(inputShapes)
}
