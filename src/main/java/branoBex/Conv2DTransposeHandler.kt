/*
 * Handles transposed Conv2D layers: the output shape comes from the layer's calcOutShape, with
 * batchRemoved unused, and decoration yields a Conv2DTransposeDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerConv2DTranspose

data object Conv2DTransposeHandler : BranoBexHandlerBase<UniLayerConv2DTranspose>{
    override fun calculateOutShape(
        layer: UniLayerConv2DTranspose,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = layer.calcOutShape(inputShapes)

    override fun decorator(branoBex: UniLayerConv2DTranspose) =  Conv2DTransposeDecorator(branoBex)

}
