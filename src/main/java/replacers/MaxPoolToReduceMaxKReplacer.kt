/*
 * Replaces a max pool whose kernel spans the whole height and width of its input with a ReduceMax
 * over those two axes. The ReduceMax reuses the pool's name, output shapes, dtypes, history and
 * attributes. isShapeOk decides the match from the shape on the single input edge and from the
 * pool's padding, and matchNode returns every other node unchanged.
 */
package replacers

import branoBex.DataFormatRules

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph

import kgraph.replacer.SimpleReplacerOneToOne

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerMaxPool
import uni.model.model.uni.layer.UniLayerReduceMax

import utils.firstAndOnly

class MaxPoolToReduceMaxKReplacer(graph: NnGraph) :
        SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {

    private fun isShapeOk(node: UniLayerMaxPool): Boolean {
        // Only the four padding values are checked here, and stride and dilation are never read.
        val noPaddingStrideDilation = node.pWBefore == 0 && node.pWAfter == 0 && node.pHBefore == 0 && node.pHAfter == 0
        val (inH, inW) = DataFormatRules.hwIdx(node.dataFormat)
        val inEdge = origGraph.inEdges(node).firstAndOnly()
        val inputShape = inEdge.from.outShapes[inEdge.fromIndex]
        // Unknown (null) dimensions fail the match. For example, an input with H=7 and W=7 and a
        // 7x7 kernel with zero padding matches, while a 3x3 kernel does not.
        val kShapeOK = inputShape.elements[inH] != null && node.kH == inputShape.elements[inH]!!
        return kShapeOK && (inputShape.elements[inW] != null && node.kW == inputShape.elements[inW]!!)
                && noPaddingStrideDilation
    }

    private fun generateReplacement(node: UniLayerMaxPool): UniLayerReduceMax {
        val (hDim, wDim) = DataFormatRules.hwIdx(node.dataFormat)
        return UniLayerReduceMax(node.name, listOf(hDim, wDim), true,
                node.outShapes, node.outDtypes, node.history, node.extendedAttr)
    }

    override fun matchNode(node: UniLayer): UniLayer =
            if (node is UniLayerMaxPool && isShapeOk(node)) generateReplacement(node)
            else node
}
