package dorsaTo

import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId
import kgraph.GraphSpecifics
import kgraph.GraphValidationError
import kgraph.TopologyOrderValidator
import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer

/**
 * checked graph creation procedure
 *
 * validates graph
 * if validation reports any errors,
 * a graph construction error is thrown, graph is not created
 */
fun NnGraph.Companion.checked(
    gid: NnGraphId,
    layers: Collection<UniLayer>,
    edges: Collection<NnEdge>,
    spec: GraphSpecifics<NnGraph> = nnSpecifics
): NnGraph {
    val g = NnGraph(gid, layers, edges, spec)
    g.validate()
    // by design checked variant of graph construction
    // should never result in failed validation
    if (g.problems.hasErrors()) throw g.problems.asOneError(GraphValidationError)

    return g
}

// Builds a graph from the given nodes and edges and runs topology order validation on it.
fun NnGraph.Companion.ordered(
    gid: NnGraphId,
    nodes: Collection<UniLayer>,
    edges: Collection<NnEdge>,
    spec: GraphSpecifics<NnGraph> = nnSpecifics
): NnGraph {
    // Edges are added to the builder before nodes.
    val g = emptyBuilder(gid).addEdges(edges).addNodes(nodes).build(spec)
    // Unlike checked, this function neither inspects problems nor throws, so callers must check
    // the outcome.
    g.runValidation(TopologyOrderValidator())
    return g
}

fun NnGraph.verbose(toIgnore: Set<String> = emptySet()): String {
    // Layers are separated by a blank line; a graph with no nodes gives an empty string.
    return nodes.map { verbose(it, toIgnore) }.joinToString("\n\n")
}

fun NnGraph.verbose(layer: UniLayer, toIgnore: Set<String> = emptySet()) : String {
    // The name is dropped because it already heads the block, and null, empty or zero values are
    // skipped.
    val attrString = LayerBuilder(layer).asMap()
        .filterKeys { it != "name" }
        .filterValues { !it.nullOrEmpty() }
        .filterKeys { it !in toIgnore }
        .map { "\t${it.key} -> ${it.value}\n" }
        .joinToString("")
    val inString = inEdges(layer).joinToString("") { "IN:\t${it.from.name}(${it.fromIndex}) -> ${it.toIndex}\n" }
    val outString = outEdges(layer).joinToString("") { "OUT:\t${it.to.name}(${it.toIndex}) <- ${it.fromIndex}\n" }
    // Example: "conv:\n\tkernel -> 3\nIN:\tinput(0) -> 0\n".
    return "${layer.name}:\n$attrString$inString$outString"
}

/**
 * Only Int zero counts as empty; a Long or Float zero and an empty Map are still printed.
 */
private fun Any?.nullOrEmpty(): Boolean {
    if (this == null) return true
    if (this is Int) return this == 0
    if (this is String) return this.isEmpty()
    if (this is Collection<*>) return this.isEmpty()
    return false
}
