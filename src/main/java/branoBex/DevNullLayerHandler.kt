/*
 * Describes a sink layer that yields no outputs at all.
 */
package branoBex

import uni.model.model.uni.layer.Shape

import uni_extensions.layers.UniLayerDevNull

data object DevNullLayerHandler : BranoBexHandlerBase<UniLayerDevNull>{
    /**
     * Returns an empty list for any input, regardless of batchRemoved.
     */
    override fun calculateOutShape(
        layer: UniLayerDevNull,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = emptyList<Shape>()
}
