/*
 * Handles bias-add layers by passing only the input shapes to UniLayerBiasAdd.calcOutShape; the
 * layer instance and the batchRemoved flag go unused.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerBiasAdd

data object BiasAddHandler : BranoBexHandlerBase<UniLayerBiasAdd> {


    override fun calculateOutShape(layer: UniLayerBiasAdd, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerBiasAdd.calcOutShape(inputShapes)
    }

}
