package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerUpSampling2D

data object UpSampling2DHandler : BranoBexHandlerBase<UniLayerUpSampling2D> {
    override fun decorator(branoBex: UniLayerUpSampling2D) = UpSampling2DDecorator(branoBex)

    /**
     * As for Resize, batchRemoved tells whether the input has a leading batch dim.
     */
    override fun calculateOutShape(layer: UniLayerUpSampling2D, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes, batchRemoved)
    }

    override val isForwardPropagatable = true
}
