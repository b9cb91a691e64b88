/*
 * Splits a pad layer that pads several axes into a chain of pad layers that each pad one axis. The
 * chain's shapes start at the original input shape, and each pad's out shape is computed from the
 * one before it. Only the last pad takes over the original layer's breadcrumbs, out shapes and
 * history.
 */
package replacers

import branoBex.padCalcOutShape
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.ImplantBuilder
import kgraph.replacer.Insert
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPad
import uni_extensions.ExtendedProperties
import uni_extensions.common.FeBreadcrumbs
import uni_extensions.layers.getInShapes

class PadTo1dKReplacer(graph: NnGraph) : NnReplacer(graph) {
    /**
     * Counts the axes whose before plus after padding is non-zero; for example,
     * [(0,0),(1,1),(2,0)] gives 2.
     */
    private fun paddedAxesCount(l: List<Pair<Int, Int>>) = l.map { if (it.first + it.second != 0) 1 else 0 }.sum()
    /**
     * A pad on one axis or on none is left as it is, so a single-axis pad produced here does not
     * match again.
     */
    private fun canBeReplaced(node: UniLayerPad) = paddedAxesCount(node.padList) > 1

    private fun generateReplacement(
        oldPad: UniLayerPad,
    ): Insert<UniLayer, NnEdge, NnGraph> {
        val nonZeroPads = oldPad.padList
            .mapIndexed { i, p -> i to p }
            .filter { it.second.first + it.second.second > 0 }
        val last = nonZeroPads.size - 1
        var nextInShape: Shape = oldPad.getInShapes(graph).first()

        // One single-axis pad per padded axis, each feeding the next; the last keeps the original outputs
        val padsChain = nonZeroPads.mapIndexed { i, p ->
            val id = "${oldPad.name}_to1d_${i}"
            // Keeps the pad pair for axis p.first and zeroes the rest, so [(0,0),(1,1),(2,0)]
            // yields [(0,0),(1,1),(0,0)] and then [(0,0),(0,0),(2,0)].
            val padsList = oldPad.padList.mapIndexed { pi, pp -> if (pi == p.first) pp else (0 to 0) }
            val outShape = padCalcOutShape(nextInShape, padsList)
            // Each intermediate shape becomes the input for the next pad's shape calculation.
            nextInShape = outShape
            // The last pad keeps the original out shapes, which are the shapes validateInsert
            // compares across the reconnected links.
            val (breadcrumbs, outShapes, history) = if (i == last) {
                Triple(ExtendedProperties.breadcrumbsProperty(oldPad).copy(isRemoved = false, isModified = true), oldPad.outShapes, oldPad.history)
            } else {
                Triple(FeBreadcrumbs.empty, listOf(outShape), listOf())
            }

            UniLayerPad(
                name = id,
                padList = padsList,
                constantValues = oldPad.constantValues,
                outShapes = outShapes,
                outDtypes = oldPad.outDtypes,
                history = history,
                extendedAttr = oldPad.extendedAttr + ExtendedProperties.breadcrumbsProperty.asAnyMap(breadcrumbs),
            )
        }


        return ImplantBuilder.chainedImplant(graph, listOf(oldPad), padsChain)
    }

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return if (node is UniLayerPad && canBeReplaced(node)) generateReplacement(node) else null
    }

}
