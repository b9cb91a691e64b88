/*
 * Prunes layers whose results reach no output. It starts from sinks that are not output layers,
 * walks back through their producers to find more layers to drop, and rebuilds the graph once with
 * all of them removed.
 */
package replacers

import graph.NnGraph
import kgraph.sinks
import dorsaTo.onlyValidators
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerOutput

/**
 * Removes layers whose outputs are not used, walking back from the sinks; output layers are kept.
 */
class RemoveRedundantLayers(val graph: NnGraph) : ValidatedReplacer {
    override fun replace(): NnGraph {
        return removeRedundantLayers(graph)
    }

    companion object {
        fun removeRedundantLayers(graph: NnGraph): NnGraph {
            val sinks = graph.sinks()
            var toRemove = sinks.filter { isRedundant(graph, it) }
            val removed = toRemove.toMutableSet()
            while (toRemove.isNotEmpty()) {
                // Output layers are filtered out here, so an output layer is never removed even
                // when it feeds only removed layers.
                val prev = toRemove.flatMap { graph.inNodes(it) }.filter { it !is UniLayerOutput }.toSet()
                // A producer is dropped only once every one of its consumers is already removed,
                // so a layer that still feeds any kept layer survives.
                toRemove = prev.filter { graph.outNodes(it).filter { !removed.contains(it) }.isEmpty() }
                removed.addAll(toRemove)
            }
            // When nothing is redundant, the same graph instance is returned without a rebuild.
            if (removed.isEmpty()) return graph
            return graph.toBuilder().removeNodes(removed).build(onlyValidators("emptyGraph"))
        }

        private fun isRedundant(graph: NnGraph, it: UniLayer): Boolean =
                graph.outEdges(it).isEmpty() && it !is UniLayerOutput
    }
}
