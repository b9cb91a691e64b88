/*
 * Handles subtraction layers by delegating only the output shape to the layer, leaving all flags
 * as the base defines them.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerSub

data object SubHandler : BranoBexHandlerBase<UniLayerSub> {

    override fun calculateOutShape(layer: UniLayerSub, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }
}
