/*
 * Computes max-layer output shapes by calling the layer's own calcOutShape on the inputs;
 * batchRemoved is ignored.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMax

data object MaxHandler : BranoBexHandlerBase<UniLayerMax> {
    override fun calculateOutShape(
        layer: UniLayerMax, inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> = layer.calcOutShape(inputShapes)
}
