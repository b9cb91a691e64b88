/*
 * Recomputes each layer's output shapes from the recomputed outputs of its source layers, which
 * are read from myMap. Every source must therefore be handled before its consumers, or orFail
 * reports it.
 */
package replacers

import branoBex.OutShapesCalculation
import branoBex.batchRemoved
import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.SimpleReplacerOneToOne
import sdsplogger.orFail
import uni.model.model.LayerBuilder
import uni.model.model.theOutShapes
import uni.model.model.uni.layer.UniLayer

class CalculateShapesReplacer(origGraph: NnGraph) : SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(origGraph) {
    /**
     * Read once from the graph metadata and passed to every shape calculation.
     */
    private val batchRemoved = origGraph.gid.metadata.batchRemoved()

    override fun matchNode(node: UniLayer): UniLayer {
        // Layers with no incoming edges keep their existing shapes.
        if (origGraph.inEdges(node).isEmpty()) return node
        val inShapes = origGraph.inEdges(node).map { edge ->
            val changedFrom = myMap[edge.from]
            orFail(changedFrom != null) { "$node should be calculated after ${edge.from}" }
            val inShape = changedFrom!!.outShapes[edge.fromIndex]
            edge.toIndex to inShape
        }.sortedBy { it.first }.map { it.second }
        val outShapes = OutShapesCalculation.calc(node, inShapes, batchRemoved)
        return LayerBuilder(node).change(
            theOutShapes to outShapes
        ).build()
    }
}
