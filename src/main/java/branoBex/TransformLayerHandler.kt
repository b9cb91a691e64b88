/*
 * Leaves shapes untouched: the output shapes are the input list itself, and batchRemoved is
 * ignored.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni_extensions.layers.UniLayerTransform

data object TransformLayerHandler : BranoBexHandlerBase<UniLayerTransform> {
    override fun calculateOutShape(
        layer: UniLayerTransform, inputShapes: List<Shape>, batchRemoved: Boolean,
    ) = inputShapes
}
