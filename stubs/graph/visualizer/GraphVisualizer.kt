// Stand-in for the outside graph drawing library: a plain text drawing of a uni graph, one line per layer.
package graph.visualizer

import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayer

/** Gathers the graph to draw. */
class GraphBuilder(private val graph: UniGraph) {
    fun toGraph() = graph

    companion object
}

fun GraphBuilder.Companion.fromUniGraph(g: UniGraph) = GraphBuilder(g)

/**
 * [output] has one line per layer in graph order, `name (op) <- from:port,... -> to:port,...` with at
 * most [maxPorts] ports a side, then the layer's display properties indented; each line is cut at
 * [maxWidth]. The stand-in does not [fold].
 */
class GraphVisualizer(graph: UniGraph, displayProperties: Map<UniLayer, List<String>>, maxWidth: Int, maxPorts: Int, fold: Boolean) {
    val output: List<String> = graph.layerNode.flatMap { l ->
        fun ports(p: List<String>) = (p.take(maxPorts) + listOfNotNull("...".takeIf { p.size > maxPorts })).joinToString(",")
        val ins = graph.uniEdges.filter { it.to === l }.sortedBy { it.toIndex }.map { "${it.from.name}:${it.fromIndex}" }
        val outs = graph.uniEdges.filter { it.from === l }.sortedBy { it.fromIndex }.map { "${it.to.name}:${it.toIndex}" }
        listOf("${l.name} (${l.op}) <- ${ports(ins)} -> ${ports(outs)}") + displayProperties[l].orEmpty().map { "    $it" }
    }.map { it.take(maxWidth) }
}
