/*
 * Marks reduce-mean layers as forward-propagatable, wraps them in ReduceMeanDecorator and takes
 * output shapes from the layer.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerReduceMean

data object ReduceMeanHandler : BranoBexHandlerBase<UniLayerReduceMean> {

    override val isForwardPropagatable: Boolean = true

    override fun decorator(branoBex: UniLayerReduceMean) = ReduceMeanDecorator(branoBex)

    /**
     * batchRemoved is ignored here.
     */
    override fun calculateOutShape(layer: UniLayerReduceMean, inputShapes: List<Shape>, batchRemoved: Boolean) = layer.calcOutShape(inputShapes)

}
