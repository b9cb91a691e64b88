// Stand-in for the outside kgraph replacer framework: graph fragments, inserts and the implant builder.
package kgraph.replacer

import java.util.IdentityHashMap
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IdentitySet
import kgraph.IndexedEdge
import kgraph.IndexedGraph
import kgraph.KGraphReplacerException

/**
 * Some nodes with the edges among them. [linksBefore] are the input ports fed from outside, one per
 * outside edge; [linksAfter] the output ports read from outside, one per outside edge (a port read
 * by two outside nodes is listed twice).
 */
interface GraphFragment<N, E : IndexedEdge<N, E>> {
    fun nodes(): List<N>
    fun edges(): Collection<E>
    val linksBefore: List<EdgeEndpoint<N>>
    val linksAfter: List<EdgeStartpoint<N>>

    /** The same fragment with nodes swapped (by identity) as the map says; nodes not in it stay. */
    fun replaceAll(map: Map<N, N>): InsertedGraph<N, E> = replaceAll { map[it] ?: it }

    /** The same fragment with every node swapped for f(node); f is called once per node, in order. */
    fun replaceAll(f: (N) -> N): InsertedGraph<N, E> {
        val swap = IdentityHashMap<N, N>()
        nodes().forEach { swap[it] = f(it) }
        fun m(n: N) = if (swap.containsKey(n)) swap.getValue(n) else n
        return InsertedGraph(
            nodes().map(::m),
            edges().map { it.new_(EdgeStartpoint(m(it.from), it.fromIndex), EdgeEndpoint(m(it.to), it.toIndex)) },
            linksBefore.map { EdgeEndpoint(m(it.node), it.index) },
            linksAfter.map { EdgeStartpoint(m(it.node), it.index) },
        )
    }
}

/** Nodes of [graph], in the given order; the links are the edges that cross its border, port by port. */
class SubGraph<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>>(val nodes: List<N>, val graph: G) : GraphFragment<N, E> {
    private val inside = IdentitySet<N>().apply { addAll(nodes) }
    override val linksBefore = nodes.flatMap { n -> graph.inEdges(n).filter { it.from !in inside }.map { EdgeEndpoint(n, it.toIndex) } }
    override val linksAfter = nodes.flatMap { n -> graph.outEdges(n).filter { it.to !in inside }.map { EdgeStartpoint(n, it.fromIndex) } }
    override fun nodes() = nodes
    override fun edges() = nodes.flatMap { n -> graph.outEdges(n).filter { it.to in inside } }

    companion object {
        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> singleton(node: N, graph: G) = SubGraph(listOf(node), graph)
    }
}

/** New nodes with their own edges, and the ports that take over the links of what they replace. */
class InsertedGraph<N, E : IndexedEdge<N, E>>(
    nodes: Collection<N>,
    localEdges: Collection<E>,
    incoming: List<EdgeEndpoint<N>>,
    outgoing: List<EdgeStartpoint<N>>,
) : GraphFragment<N, E> {
    private val nodes = nodes.toList()
    private val edges = localEdges.toList()
    override val linksBefore = incoming
    override val linksAfter = outgoing
    override fun nodes() = nodes
    override fun edges() = edges
}

/**
 * The new output port for each of [old] (the replaced nodes' links after): by position when both
 * lists have the same size, else by distinct old port in order of first appearance; null when neither fits.
 */
internal fun <N> pairLinksAfter(old: List<EdgeStartpoint<N>>, new: List<EdgeStartpoint<N>>): List<EdgeStartpoint<N>>? {
    if (new.size == old.size) return new
    val distinct = mutableListOf<EdgeStartpoint<N>>()
    val slot = old.map { o -> distinct.indexOfFirst { it.node === o.node && it.index == o.index }.takeIf { it >= 0 } ?: distinct.size.also { distinct += o } }
    return if (new.size == distinct.size) slot.map { new[it] } else null
}

/** One rewrite: [toAdd] takes the place of [toRemove]. */
class Insert<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>>(val toRemove: SubGraph<N, E, G>, val toAdd: InsertedGraph<N, E>) {
    val matchedLinksAfter: List<Pair<EdgeStartpoint<N>, EdgeStartpoint<N>>> by lazy {
        val new = pairLinksAfter(toRemove.linksAfter, toAdd.linksAfter)
            ?: throw KGraphReplacerException("links after don't match", toRemove.graph)
        toRemove.linksAfter.zip(new).distinct()
    }
}

/** Replaces [old] by [new], which takes over its ports one for one. */
fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> G.singletonGraphInsert(old: N, new: N): Insert<N, E, G> =
    ImplantBuilder.buildImplant(this, old) { replaceNode(old, new) }

/**
 * Builds the replacement of some nodes. It starts as the same nodes, edges and links; [replaceNode]
 * swaps one node in place. The first [chain] drops them all: the links before go, port by port, to
 * the first chained node, and each chained node feeds the next from port 0 to port 0.
 */
class ImplantBuilder<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> private constructor(private val removed: SubGraph<N, E, G>) {
    private var nodes = removed.nodes
    private var edges = removed.edges()
    private var before = removed.linksBefore
    private var after = removed.linksAfter
    private var chained = false

    fun replaceNode(old: N, new: N) {
        val swapped = InsertedGraph(nodes, edges, before, after).replaceAll { if (it === old) new else it }
        nodes = swapped.nodes()
        edges = swapped.edges()
        before = swapped.linksBefore
        after = swapped.linksAfter
    }

    fun chain(n: N) {
        if (!chained) {
            chained = true
            nodes = emptyList()
            edges = emptyList()
            before = before.indices.map { EdgeEndpoint(n, it) }
        } else {
            edges = edges + removed.graph.provideEdge(EdgeStartpoint(nodes.last(), 0), EdgeEndpoint(n, 0))
        }
        nodes = nodes + n
    }

    /** Every link after leaves from port 0 of the last node. */
    fun connectLast() {
        after = after.map { EdgeStartpoint(nodes.last(), 0) }
    }

    companion object {
        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> buildImplant(
            graph: G, nodes: List<N>, block: ImplantBuilder<N, E, G>.(ImplantBuilder<N, E, G>) -> Unit,
        ): Insert<N, E, G> {
            val b = ImplantBuilder(SubGraph(nodes, graph)).apply { block(this) }
            return Insert(b.removed, InsertedGraph(b.nodes, b.edges, b.before, b.after))
        }

        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> buildImplant(
            graph: G, node: N, block: ImplantBuilder<N, E, G>.(ImplantBuilder<N, E, G>) -> Unit,
        ) = buildImplant(graph, listOf(node), block)

        fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> chainedImplant(graph: G, toReplace: List<N>, chain: List<N>) =
            buildImplant(graph, toReplace) { b -> chain.forEach { b.chain(it) }; b.connectLast() }
    }
}
