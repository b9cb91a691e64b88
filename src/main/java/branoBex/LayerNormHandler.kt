/*
 * Computes a layer-norm layer's output shapes from its inputs, name and axis, ignoring
 * batchRemoved, and wraps the layer in a LayerNormDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerLayerNorm

data object LayerNormHandler :  BranoBexHandlerBase<UniLayerLayerNorm> {
    override fun calculateOutShape(layer: UniLayerLayerNorm, inputShapes: List<Shape>,
                                   batchRemoved: Boolean
    ): List<Shape> = UniLayerLayerNorm.calcOutShape(inputShapes, layer.name, layer.axis)

    override fun decorator(branoBex: UniLayerLayerNorm) = LayerNormDecorator(branoBex)

}
