/*
 * Marks ReLU layers as propagatable forward and back, taking output shapes from UniLayerRelu's
 * type-level calculation.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerRelu

data object ReluHandler : BranoBexHandlerBase<UniLayerRelu> {

    override val isForwardPropagatable: Boolean = true
    override val isBackPropagatable: Boolean = true

    /**
     * Ignores the layer instance and batchRemoved.
     */
    override fun calculateOutShape(layer: UniLayerRelu, inputShapes: List<Shape>, batchRemoved: Boolean) = UniLayerRelu.calcOutShape(inputShapes)

}
