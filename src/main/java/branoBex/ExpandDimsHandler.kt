/*
 * Expand-dims output shape comes from UniLayerExpandDims.calcOutShape with the layer's name, axis
 * and batchRemoved flag. The layer is flagged forward-propagatable and value-preserving, and
 * decorator wraps it in ExpandDimsDecorator.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerExpandDims

data object ExpandDimsHandler: BranoBexHandlerBase<UniLayerExpandDims> {
    override fun calculateOutShape(
        layer: UniLayerExpandDims,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = UniLayerExpandDims.calcOutShape(inputShapes, layer.name, layer.axis, batchRemoved)
    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes = true

    override fun decorator(branoBex: UniLayerExpandDims) = ExpandDimsDecorator(branoBex)
}
