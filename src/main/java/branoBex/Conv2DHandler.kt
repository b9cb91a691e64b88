/*
 * Computes Conv2D output shapes by delegating to the layer's own calcOutShape, ignoring
 * batchRemoved, and wraps layers in Conv2DDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerConv2D

data object Conv2DHandler : BranoBexHandlerBase<UniLayerConv2D>{
    override fun calculateOutShape(
        layer: UniLayerConv2D,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = layer.calcOutShape(inputShapes)

    override fun decorator(branoBex: UniLayerConv2D) = Conv2DDecorator(branoBex)
}
