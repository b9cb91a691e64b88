/*
 * Attaches a UniLayerDevNull sink to each unconnected output index of layers that
 * OutputsConnectionValidator flags. The companion function first works out the missing indices for
 * each flagged layer from its existing out-edges. It then adds all sink nodes and their edges in a
 * single builder pass.
 */
package replacers

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Replacer
import dorsaTo.nnSpecifics
import uni.model.model.uni.layer.UniLayer
import uni_extensions.layers.UniLayerDevNull
import validators.OutputsConnectionValidator

class AddDevNull(val graph: NnGraph) : Replacer<UniLayer, NnEdge, NnGraph> {

    override fun replace(): NnGraph {
        return addDevNull(graph)
    }

    companion object {
        fun addDevNull(graph: NnGraph): NnGraph {
            val nodesToWork = graph.nodes.filter { OutputsConnectionValidator.hasProblem(graph, it) }
            // With nothing flagged, the same graph instance is returned and no rebuild happens.
            if (nodesToWork.isEmpty()) return graph
            val namer = GraphNameProvider(graph)
            // For each layer, collect the output indices below the highest one that have no outgoing edge
            val toAdd = nodesToWork.map { layer ->
                val used = graph.outEdges(layer).map { it.fromIndex }.toSet()
                val max = used.max().coerceAtLeast(layer.validOutputRange.first)
                // Example: out-edges at indices {0, 3} give max 3 and needed {1, 2}, so the
                // highest used index is never in the range.
                val needed = (0..<max).toMutableSet().apply {
                    removeIf { it in used }
                }
                layer to needed
            }
            return graph.toBuilder().add {
                for ((layer, needed) in toAdd) {
                    for (n in needed) {
                        val devNull = UniLayerDevNull(namer.nameFor("FakeOutput_of_${layer.name}_$n"), false)
                        addNode(devNull)
                        addEdge(NnEdge(layer, n, devNull, 0))
                    }
                }
            }.build(nnSpecifics)
        }
    }
}
