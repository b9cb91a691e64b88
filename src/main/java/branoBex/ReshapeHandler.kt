/*
 * Marks reshape layers as propagatable in both directions and as keeping values and types, with
 * output shapes left to the layer.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerReshape

data object ReshapeHandler : BranoBexHandlerBase<UniLayerReshape> {

    override val isForwardPropagatable: Boolean = true
    override val isBackPropagatable: Boolean = true

    /**
     * batchRemoved is not passed to the layer.
     */
    override fun calculateOutShape(layer: UniLayerReshape, inputShapes: List<Shape>, batchRemoved: Boolean) = layer.calcOutShape(inputShapes)

    override val isKeepingValuesAndTypes: Boolean = true // todo - elementType should not be changed

}
