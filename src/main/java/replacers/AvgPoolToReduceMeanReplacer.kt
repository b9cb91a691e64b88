/*
 * Turns an average pool whose kernel covers the full height and width of its first input, with no
 * padding, into a reduce-mean over those two axes. The new layer keeps the pool's name, output
 * shapes and dtypes. Every other layer passes through matchNode unchanged.
 */
package replacers

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.SimpleReplacerOneToOne
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerAvgPool
import uni.model.model.uni.layer.UniLayerReduceMean
import uni_extensions.layers.getInShapes

class AvgPoolToReduceMeanReplacer(graph: NnGraph) : SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {

    private fun canBeReplaced(node: UniLayerAvgPool): Boolean {
        // HWC puts height and width at axes 0 and 1, and CHW puts them at 1 and 2;
        // generateReplacement must use the same mapping.
        val (inH, inW) = when (node.dataFormat) {
            DataFormat.HWC -> 0 to 1
            DataFormat.CHW -> 1 to 2
        }
        val inShape = getInShapes(node, origGraph).first()
        // Example: a CHW input of [64, 7, 7] with a 7x7 kernel matches, but a 3x3 kernel does not.
        val kShapeOK = inShape.elements[inH] == node.kH && inShape.elements[inW] == node.kW
        val padOK = node.pHAfter == 0 && node.pWBefore == 0 && node.pWAfter == 0 && node.pHBefore == 0
        return kShapeOK && padOK
    }

    private fun generateReplacement(node: UniLayerAvgPool): UniLayerReduceMean {
        val (hDim, wDim) = when (node.dataFormat) {
            DataFormat.HWC -> 0 to 1
            DataFormat.CHW -> 1 to 2
        }
        return UniLayerReduceMean(
            node.name,
            listOf(hDim, wDim),
            true,
            node.outShapes,
            node.outDtypes
        )
    }

    override fun matchNode(node: UniLayer): UniLayer {
        return if (node is UniLayerAvgPool && canBeReplaced(node)) {
            generateReplacement(node)
        } else node
    }
}
