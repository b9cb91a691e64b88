/*
 * Marks reduce-max layers as forward-propagatable, wraps them in ReduceMaxDecorator and leaves
 * output shapes to the layer.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerReduceMax

data object ReduceMaxHandler : BranoBexHandlerBase<UniLayerReduceMax> {

    override val isForwardPropagatable: Boolean = true

    override fun decorator(branoBex: UniLayerReduceMax) = ReduceMaxDecorator(branoBex)

    /**
     * batchRemoved is not passed on to the layer.
     */
    override fun calculateOutShape(layer: UniLayerReduceMax, inputShapes: List<Shape>, batchRemoved: Boolean) = layer.calcOutShape(inputShapes)

}
