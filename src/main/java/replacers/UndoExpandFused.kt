/*
 * Gathers layers that share a fused origin id back into one UniLayerFused per id. At construction,
 * toFuse groups the current nodes by that id and nodesToFuse holds every grouped node. When
 * matchAndGenerateInsert meets any member of a group, it cuts out the whole group's subgraph,
 * removes the fusion-only properties from its layers, and wraps them in a fused layer named after
 * the id, with ports that follow the subgraph's boundary links.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.GraphFragment
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer
import uni_extensions.ExtendedProperties.breadcrumbsProperty
import uni_extensions.ExtendedProperties.fusedBreadcrumbsProperty
import uni_extensions.ExtendedProperties.fusedOriginId
import uni_extensions.ExtendedProperties.hasScratch
import uni_extensions.ExtendedProperties.hasScratchAsAttrs
import uni_extensions.ExtendedProperties.theAllocations
import uni_extensions.ExtendedProperties.theFusedAllocations
import uni_extensions.ExtendedProperties.theFusedOrigin
import uni_extensions.ExtendedProperties.theInXtypes
import uni_extensions.common.Xtype
import uni_extensions.layers.UniLayerFused

class UndoExpandFused(origGraph: NnGraph) : NnReplacer(origGraph) {
    /**
     * Computed once from currentNodes() at construction, so the groups reflect the graph as it was
     * at that moment.
     */
    val toFuse = currentNodes().filter { it.fusedOriginId() != null }.groupBy { it.fusedOriginId()!! }
    val nodesToFuse = toFuse.values.flatten().toSet()

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        if (!nodesToFuse.contains(node))
            return null
        val origFusedName = node.fusedOriginId()!!
        val group = toFuse.getValue(origFusedName)
        val subgraph = makeSubGraph(*group.toTypedArray())
        // Allocations and breadcrumbs are read only from the group's first layer, while the
        // scratch flag comes from the matched node.
        val attrs = subgraph.addAttributes() +
                theAllocations.asAnyMap(theFusedAllocations.valueFrom(group.first())) +
                breadcrumbsProperty.asAnyMap(fusedBreadcrumbsProperty.of(group.first())) +
                node.hasScratch().hasScratchAsAttrs()
        // Each layer is rebuilt without its fused breadcrumbs, fused origin and fused allocations.
        val unfusedSubgraph =
            subgraph.replaceAll { LayerBuilder(it).remove(fusedBreadcrumbsProperty).remove(theFusedOrigin)
                .remove(theFusedAllocations).build() }

        val fused = UniLayerFused(origFusedName, unfusedSubgraph, attrs)
        // Fused port i stands for the subgraph's i-th boundary link, so outer edges reconnect by
        // position.
        val linksBefore =
            unfusedSubgraph.linksBefore.indices.map { index -> EdgeEndpoint(fused, index) }
        val linksAfter =
            unfusedSubgraph.linksAfter.indices.map { index -> EdgeStartpoint(fused, index) }

        val newSubgraph = InsertedGraph(listOf(fused), emptySet<NnEdge>(), linksBefore, linksAfter)
        return Insert(subgraph, newSubgraph)
    }

    /**
     * For each layer, collects the dtypes of its in-edge sources ordered by target port (for
     * example, edges into ports 1 and 0 yield [port 0 type, port 1 type]), then keys them with the
     * layer's subAttPrefix.
     */
    private fun GraphFragment<UniLayer, NnEdge>.addAttributes(): Map<String, Any?> =
        nodes().map {
            val inDtypesFromBefore = graph.inEdges(it)
                .map { e -> e.toIndex to Xtype(e.from.outDtypes[e.fromIndex]) }.sortedBy { it.first }
            val prefix = UniLayerFused.subAttPrefix(it.name)
            theInXtypes.asAnyMap(inDtypesFromBefore.map { it.second }).entries
                .map { prefix + it.key to it.value }
        }.flatten().toMap()
}
