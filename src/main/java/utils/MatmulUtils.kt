/*
 * Reshapes two matmul operand shapes toward rank 2, adding a unit dimension to rank-1 shapes.
 */
package utils

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.shapeOf

object MatmulUtils {
    private fun completeFirstShapeTo2D(shape: Shape): Shape =
            shape.removeLeadingOnes().let { if (it.rank == 1) shapeOf(listOf(1) + it.elements) else it }

    private fun completeSecondShapeTo2D(shapeA: Shape, shapeB: Shape): Shape {
        val sb = shapeB.removeLeadingOnes()
        val bLead = sb.elements.first()

        // The unit axis depends on the last dimension of the unreduced A: with A [2,3] and reduced
        // B [3], B becomes [3,1]; if neither case holds, the original B is returned.
        return if (sb.rank == 2) sb
        else {
            val aLast = shapeA.elements.last()
            if (aLast == 1) shapeOf(listOf(1) + sb.elements)
            else if (aLast == bLead) shapeOf(sb.elements + listOf(1))
            else shapeB
        }
    }

    fun fixShapes(shapeA: Shape, shapeB: Shape): Pair<Shape, Shape> {
        val shape1 = completeFirstShapeTo2D(shapeA)
        val shape2 = completeSecondShapeTo2D(shapeA, shapeB)
        return Pair(shape1, shape2)
    }
}
