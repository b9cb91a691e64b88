/*
 * Computes matmul output shapes through the layer type's static helper, forwarding the layer name
 * and the batchRemoved flag.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerMatmul

data object MatmulHandler: BranoBexHandlerBase<UniLayerMatmul> {
    override fun calculateOutShape(
        layer: UniLayerMatmul, inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = UniLayerMatmul.calcOutShape(inputShapes, layer.name, batchRemoved)
}
