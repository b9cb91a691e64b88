/*
 * Removes each UniLayerDevNull node by replacing it and its source with a copy of the source that
 * keeps the source's incoming edges and its other outgoing edges. When the dev-null carries
 * allocations, they move onto the source as scratch allocations.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer
import uni_extensions.ExtendedProperties
import uni_extensions.layers.UniLayerDevNull

/**
 * Removes [UniLayerDevNull] layers, moving their allocations to the source layer.
 */
class RemoveDevNull(origGraph: NnGraph) : NnReplacer(origGraph) {

    /**
     * @see [kgraph.replacer.Replacer.maxPasses]
     */
    override fun maxPasses() = 100

    /**
     * @see [kgraph.replacer.Replacer.matchAndGenerateInsert]
     */
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? = when (node) {
        is UniLayerDevNull -> generateReplacement(node)
        else -> null
    }

    /**
     * Generates and returns a replacement insert for [node].
     */
    private fun generateReplacement(node: UniLayerDevNull): Insert<UniLayer, NnEdge, NnGraph> {
        // Assumes at least one incoming edge; the producer on input 0 is the source.
        val source = currentInEdges(node)[0].from
        // Existing scratch allocations on the source are never overwritten.
        val newSource = if (ExtendedProperties.allocations(node) != null &&
            !ExtendedProperties.theScratchAllocations.existsIn(source)) {
            // we need to transfer allocations info from dev_null to the previous node
            val allocations = ExtendedProperties.allocations(node)!!
            LayerBuilder(source)
                .addNew(ExtendedProperties.theScratchAllocations, allocations)
                .build()
        } else {
            source
        }

        // Each source input keeps its index on newSource.
        val linksBefore = currentInEdges(source).map { EdgeEndpoint(newSource, it.toIndex) }
        // Edges into the dev-null are dropped; distinct merges edges leaving the same output
        // index.
        val linksAfter = currentOutEdges(source)
            .filter { it.to != node }
            .map { EdgeStartpoint(newSource, it.fromIndex) }
            .distinct()
        val innerGraph = InsertedGraph<UniLayer, NnEdge>(
            listOf(newSource),
            emptySet(),
            linksBefore,
            linksAfter
        )
        // The replaced subgraph spans both the dev-null and its source.
        return Insert(makeSubGraph(node, source), innerGraph)
    }
}
