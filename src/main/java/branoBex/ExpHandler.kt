/*
 * Exp layers take their output shapes from UniLayerExp's shared calcOutShape, which ignores the
 * layer instance and the batchRemoved flag.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerExp

data object ExpHandler: BranoBexHandlerBase<UniLayerExp> {
    override fun calculateOutShape(
        layer: UniLayerExp,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ): List<Shape> = UniLayerExp.calcOutShape(inputShapes)
}
