package replacers

import branoBex.BranoBexHandlerBase
import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.ReplacerByMap
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.UniLayer
import uni_extensions.layers.getOutDType
import java.util.IdentityHashMap

@Suppress("unused")
class PropagateQuantization(origGraph: NnGraph) : ReplacerByMap<UniLayer, NnEdge, NnGraph, NnBuilder>(origGraph) {
    private val graph = createTypedGraph(origGraph)

    fun getNewNodesMap(): IdentityHashMap<UniLayer, UniLayer> {
        // Order matters: only Dfloat edges are ever overwritten, so types set by an earlier pass
        // are kept and later passes fill only what remains.
        forwardPropagate(::isKeepingValuesAndTypes)
        backPropagate()
        forwardPropagate(::isForwardPropagatable)

        // Identity keys so distinct layers that compare equal still get their own entry.
        return origGraph.nodes.associateWithTo(IdentityHashMap<UniLayer, UniLayer>()) {
            it.setOutDtypesBy(graph.outEdges(it))
        }
    }

    private fun inTypes(layer: UniLayer) = graph.inEdges(layer).map { it.type }
    private fun outTypes(layer: UniLayer) = graph.outEdges(layer).map { it.type }

    private fun forwardPropagate(test: (UniLayer) -> Boolean) {
        for (layer in graph.nodes) {
            if (test(layer)) {
                // Lazy, so types are read only when some out edge is still Dfloat.
                val inTypes = lazy { inTypes(layer) }
                val outTypes = lazy { outTypes(layer) }

                graph.outEdges(layer).forEach {
                    if (it.type is Dfloat) {
                        it.type = layer.forwardPropagate(it.fromIndex, inTypes.value, outTypes.value)
                    }
                }
            }
        }
    }

    private fun backPropagate() {
        // Walks nodes from last to first, so types set on a consumer's inputs can reach its
        // producers.
        for (layer in graph.nodes.reversed()) {
            val handler = BranoBexHandlerBase.handler(layer)
            if (handler.isBackPropagatable) {
                val inTypes = inTypes(layer)
                val outTypes = outTypes(layer)
                // All out edges must share one type, since only the first is passed on.
                orFail(outTypes.distinct().size shouldEqual 1) {
                    "layers with more than 1 output are not supported for forward propagation (${layer})"
                }

                val newInTypes = inTypes.indices.map { handler.backPropagate(it, inTypes, outTypes.first(), layer) }

                // Pairs in order with inTypes, which come from the same inEdges list.
                for ((old, dtype) in graph.inEdges(layer).zip(newInTypes)) {
                    if (old.type is Dfloat) {
                        old.type = dtype
                    }
                }
            }
        }
    }

    private fun createTypedGraph(origGraph: NnGraph): TypedGraph {
        val edges = origGraph.edges.map { TypedEdge(it.startpoint, it.endpoint, it.from.getOutDType(it.fromIndex)) }
        return TypedGraph(origGraph.nodes, edges)
    }
}
