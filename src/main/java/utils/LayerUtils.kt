/*
 * Small helpers for normalising axes, checking layouts and reading filter channel sizes by layout
 * semantic.
 */
package utils

import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.Semantic
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.shapeOf

object LayerUtils {
    /**
     * Negative axes count from the end: axis -1 at rank 4 becomes 3, while getDirectionalDim adds
     * one more, so -1 becomes 4, one past the last axis.
     */
    fun getDims(axes: List<Int>, rank: Int) = axes.map { if (it < 0) rank + it else it }
    fun getDim(axis: Int, rank: Int) = if (axis < 0) rank + axis else axis
    fun getDirectionalDim(axis: Int, rank: Int) = if (axis < 0) axis + rank + 1 else axis

    fun isHWC(layout: List<Semantic>) = layout.last() == Semantic.C
    fun isHWC(layout: Layout) = layout.semantics.last() == Semantic.C

    fun filterCout(filter: Shape, weightsLayout: Layout): Int =
        filter.elements[weightsLayout.semantics.indexOf(Semantic.CO)]

    fun filterCin(filter: Shape, weightsLayout: Layout): Int =
        filter.elements[weightsLayout.semantics.indexOf(Semantic.CI)]

    val defaultScratchShape = shapeOf(128)
}
