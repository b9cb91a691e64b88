/*
 * Handles the negation layer: its output shapes are the input shape list, returned as is.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerNeg

data object NegHandler : BranoBexHandlerBase<UniLayerNeg> {
    override fun calculateOutShape(
        layer: UniLayerNeg,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = UniLayerNeg.calcOutShape(inputShapes)
}
