/*
 * Computes Div output shapes by delegating to the layer's own calcOutShape.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerDiv

data object DivHandler : BranoBexHandlerBase<UniLayerDiv>{
    /**
     * The batchRemoved flag is not consulted.
     */
    override fun calculateOutShape(
        layer: UniLayerDiv,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = layer.calcOutShape(inputShapes)

}
