/*
 * Indexed graph of UniLayer nodes and TypedEdge edges that can only be built directly from given
 * lists. Every override that would create an edge, a builder or a new graph throws
 * UnsupportedOperationException, so the generic graph API cannot rebuild or edit it.
 */
package replacers

import java.util.IdentityHashMap
import java.util.LinkedHashMap
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphBuilder
import kgraph.GraphSpecifics
import kgraph.IndexedGraph
import uni.model.model.uni.layer.UniLayer

/**
 * The two maps passed to IndexedGraph are a LinkedHashMap, which keeps insertion order, and an
 * IdentityHashMap, which compares keys by reference.
 */
class TypedGraph(nodes: List<UniLayer>, edges: List<TypedEdge>) :
    IndexedGraph<UniLayer, TypedEdge, TypedGraph, TypedGraph.Builder>(
        nodes,
        edges,
        GraphSpecifics<TypedGraph>(),
        LinkedHashMap(),
        IdentityHashMap()
    ) {
    override fun provideEdge(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>): Nothing {
        throw UnsupportedOperationException();
    }

    /**
     * Each override in Builder also throws, so a Builder can be constructed but cannot produce a
     * graph.
     */
    class Builder(nodes: List<UniLayer>, edges: List<TypedEdge>) :
        GraphBuilder<UniLayer, TypedEdge, TypedGraph, Builder>(nodes, edges, GraphSpecifics<TypedGraph>()) {
        override fun emptyBuilder() = throw UnsupportedOperationException();

        override fun createGraph(
            nodes: List<UniLayer>,
            edges: List<TypedEdge>,
            specifics: GraphSpecifics<TypedGraph>
        ) = throw UnsupportedOperationException();

        override fun toBuilder(): Nothing {
            throw UnsupportedOperationException()
        }
    }

    override fun emptyBuilder(): Nothing {
        throw UnsupportedOperationException();
    }

    override fun toBuilder(): Nothing {
        throw UnsupportedOperationException()
    }

}
