package replacers

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.SimpleReplacerOneToOne
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerIdentity
import uni.model.model.uni.layer.UniLayerReduce

/**
 * Replace UniLayerReduce without axes by UniLayerIdentity
 */
class ReduceIdentityReplacer(graph: NnGraph) :
        SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {

    /**
     * If node is UniLayerReduce and the attribute axes is empty,
     * then return UniLayerIdentity else node
     */
    override fun matchNode(node: UniLayer): UniLayer = when {
        // Keeps the name, out shapes and out dtypes, so surrounding edges and types stay as they
        // were.
        node is UniLayerReduce && node.axes.isEmpty() -> UniLayerIdentity(node.name, node.outShapes, node.outDtypes)
        else -> node
    }
}
