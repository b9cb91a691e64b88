// Stand-in for the outside graph library: the network graph of uni-model layers, its edges, id and builder.
package graph

import dorsaTo.NnUtils
import dorsaTo.fromUniGraph
import dorsaTo.gid
import dorsaTo.nnSpecifics
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphBuilder
import kgraph.GraphSpecifics
import kgraph.IndexedEdgeImpl
import kgraph.IndexedGraph
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni_extensions.layers.UniLayerFused

/** Which network of a model a graph is, with the network's metadata. */
data class NnGraphId(val name: String, val id: String, val ordinal: Short, val metadata: Map<String, String>) {
    fun addMetadata(m: Map<String, String>) = copy(metadata = metadata + m)
}

/** Output [fromIndex] of [from] feeds input [toIndex] of [to]; equal when both ports are. */
class NnEdge(startpoint: EdgeStartpoint<UniLayer>, endpoint: EdgeEndpoint<UniLayer>) : IndexedEdgeImpl<UniLayer, NnEdge>(startpoint, endpoint) {
    constructor(from: UniLayer, fromIndex: Int, to: UniLayer, toIndex: Int) : this(EdgeStartpoint(from, fromIndex), EdgeEndpoint(to, toIndex))

    override fun new_(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>) = NnEdge(from, to)

    /** The shape and dtype of the tensor the edge carries. */
    val shape get() = from.outShapes[fromIndex]
    val dType get() = from.outDtypes[fromIndex]
}

/** A network: its layers in the given order and the edges between them. Builders keep [gid]. */
class NnGraph(val gid: NnGraphId, nodes: Collection<UniLayer>, edges: Collection<NnEdge>, spec: GraphSpecifics<NnGraph>) :
    IndexedGraph<UniLayer, NnEdge, NnGraph, NnBuilder>(nodes, edges, spec) {
    override fun provideEdge(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>) = NnEdge(from, to)
    override fun emptyBuilder() = NnBuilder(gid, emptyList(), emptyList(), spec)
    override fun toBuilder() = NnBuilder(gid, nodes, edges, spec)
    fun addMetaData(m: Map<String, String>) = NnGraph(gid.addMetadata(m), nodes, edges, spec)

    override fun equals(other: Any?) = this === other || other is NnGraph && gid == other.gid && nodes == other.nodes && edges == other.edges
    override fun hashCode() = (gid.hashCode() * 31 + nodes.hashCode()) * 31 + edges.hashCode()
    override fun toString() = "NnGraph(${gid.name}: ${nodes.size} layers, ${edges.size} edges)"

    companion object {
        /** A graph with no id and no validators, validated by nobody. */
        fun unchecked(nodes: Collection<UniLayer>, edges: Collection<NnEdge>) = NnGraph(NnGraphId("", "", 0, emptyMap()), nodes, edges, GraphSpecifics())
        fun emptyBuilder(gid: NnGraphId) = NnBuilder(gid, emptyList(), emptyList(), GraphSpecifics())
        fun gid(g: UniGraph) = g.gid()
        /** Graph [index] of [m], as a model file's graphs are loaded (see dorsaTo.DorsaTo). */
        fun fromUniModel(m: UniModel, index: Int) = NnUtils.fromUniGraph(m.uniGraphs[index], nnSpecifics.without("outputsConnection"), m.metadata)
    }
}

class NnBuilder(val gid: NnGraphId, nodes: Collection<UniLayer>, edges: Collection<NnEdge>, specifics: GraphSpecifics<NnGraph>) :
    GraphBuilder<UniLayer, NnEdge, NnGraph, NnBuilder>(nodes, edges, specifics) {
    override fun emptyBuilder() = NnBuilder(gid, emptyList(), emptyList(), specifics)
    override fun toBuilder() = NnBuilder(gid, nodes, edges, specifics)
    override fun createGraph(nodes: List<UniLayer>, edges: List<NnEdge>, specifics: GraphSpecifics<NnGraph>) = NnGraph(gid, nodes, edges, specifics)
}

/** The port inside a fused layer that this output port stands for (itself on any other layer). */
fun EdgeStartpoint<UniLayer>.actual(): EdgeStartpoint<UniLayer> = (node as? UniLayerFused)?.subGraph?.linksAfter?.get(index)?.actual() ?: this

/** The port inside a fused layer that this input port stands for (itself on any other layer). */
fun EdgeEndpoint<UniLayer>.actual(): EdgeEndpoint<UniLayer> = (node as? UniLayerFused)?.subGraph?.linksBefore?.get(index)?.actual() ?: this

fun NnEdge.actualEdge() = NnEdge(startpoint.actual(), endpoint.actual())

fun UniLayer.firstLayer(): UniLayer = (this as? UniLayerFused)?.subGraph?.nodes()?.first()?.firstLayer() ?: this

fun UniLayer.subLayers(): List<UniLayer> = (this as? UniLayerFused)?.subGraph?.nodes() ?: listOf(this)
