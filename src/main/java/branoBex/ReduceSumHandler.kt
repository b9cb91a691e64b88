/*
 * Wraps reduce-sum layers in ReduceSumDecorator and takes output shapes from the layer; unlike the
 * reduce-max and reduce-mean handlers, it overrides no propagation flag.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerReduceSum

data object ReduceSumHandler : BranoBexHandlerBase<UniLayerReduceSum> {

    override fun decorator(branoBex: UniLayerReduceSum) = ReduceSumDecorator(branoBex)

    override fun calculateOutShape(layer: UniLayerReduceSum, inputShapes: List<Shape>, batchRemoved: Boolean) = layer.calcOutShape(inputShapes)

}
