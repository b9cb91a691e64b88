/*
 * Handles upsampling layers: wraps each in an UpSampling2DDecorator, lets the layer compute its
 * own output shapes, and marks it forward-propagatable.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerUpSampling2D

data object UpSampling2DHandler : BranoBexHandlerBase<UniLayerUpSampling2D> {
    override fun decorator(branoBex: UniLayerUpSampling2D) = UpSampling2DDecorator(branoBex)

    /**
     * The batchRemoved flag is not used here.
     */
    override fun calculateOutShape(layer: UniLayerUpSampling2D, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

    override val isForwardPropagatable = true
}
