/*
 * Marks ReLU6 layers as propagatable forward and back; output shapes depend only on the input
 * shapes.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerRelu6

data object Relu6Handler : BranoBexHandlerBase<UniLayerRelu6> {

    override val isForwardPropagatable: Boolean = true
    override val isBackPropagatable: Boolean = true

    /**
     * The call is made on the type, so neither the layer instance nor batchRemoved is used.
     */
    override fun calculateOutShape(layer: UniLayerRelu6, inputShapes: List<Shape>, batchRemoved: Boolean) = UniLayerRelu6.calcOutShape(inputShapes)

}
