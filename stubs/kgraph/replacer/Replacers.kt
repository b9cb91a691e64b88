// Stand-in for the outside kgraph replacer framework: replacers and how an insert is wired into its graph.
package kgraph.replacer

import java.util.IdentityHashMap
import java.util.PriorityQueue
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.GraphBuilder
import kgraph.IdentitySet
import kgraph.IndexedEdge
import kgraph.IndexedGraph
import kgraph.KGraphReplacerException

/** Rewrites a graph; [replace] gives the new graph (or the same one when nothing changed). */
interface Replacer<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, *, *>> {
    fun replace(): G

    /** How many times the graph is matched and rewritten at most. */
    fun maxPasses(): Int = 1

    /** The rewrite found at [node], or null. */
    fun matchAndGenerateInsert(node: N): Insert<N, E, G>? = null
}

/**
 * Each pass visits the nodes of [graph] in order and collects the inserts that [matchAndGenerateInsert]
 * gives; an insert that would remove a node already claimed by an earlier one is left for the next
 * pass. The accepted inserts are then wired in one after another (see [Rewiring]), the nodes are put
 * back in a stable topological order and the graph is built with the original specifics. Passes stop
 * after [maxPasses] or when one finds nothing.
 */
abstract class ReplacerSameApiManyToMany<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    val origGraph: G,
) : Replacer<N, E, G> {
    /** The graph of the current pass. */
    var graph: G = origGraph
        private set

    fun currentNodes() = graph.nodes
    fun currentInEdges(n: N) = graph.inEdges(n)
    fun currentOutEdges(n: N) = graph.outEdges(n)
    fun makeSubGraph(vararg nodes: N) = SubGraph(nodes.toList(), graph)
    fun makeSingletonInsert(old: N, new: N) = graph.singletonGraphInsert(old, new)

    /** Called at the start of each pass, once [graph] is set. */
    open fun initWithNewGraph() {}

    /** Called for each accepted insert before it is wired in. */
    open fun validateInsert(insert: Insert<N, E, G>) {}

    abstract override fun matchAndGenerateInsert(node: N): Insert<N, E, G>?

    override fun replace(): G {
        repeat(maxPasses()) {
            initWithNewGraph()
            val claimed = IdentitySet<N>()
            val accepted = mutableListOf<Insert<N, E, G>>()
            for (n in graph.nodes) {
                if (n in claimed) continue
                val insert = matchAndGenerateInsert(n) ?: continue
                if (insert.toRemove.nodes.any { it in claimed }) continue
                validateInsert(insert)
                claimed += insert.toRemove.nodes
                accepted += insert
            }
            if (accepted.isEmpty()) return graph
            val w = Rewiring(graph)
            accepted.forEach { w.wire(it) }
            graph = graph.emptyBuilder().addNodes(w.sortedNodes()).addEdges(w.edges.filterNotNull()).build(origGraph.spec)
        }
        return graph
    }
}

/**
 * The nodes and edges of [host] while inserts are wired in. A rewired edge keeps its place in the
 * edge list, so edges that leave one port keep their order.
 */
internal class Rewiring<N, E : IndexedEdge<N, E>>(private val host: IndexedGraph<N, E, *, *>) {
    private val nodes = host.nodes.toMutableList()
    private val present = IdentitySet<N>().apply { addAll(nodes) }
    val edges: MutableList<E?> = host.edges.toMutableList()

    private fun fail(msg: String): Nothing = throw KGraphReplacerException(msg, host)

    /**
     * Replaces the nodes of insert.toRemove by insert.toAdd. The k-th edge into the removed nodes (in
     * their order, by input port) goes to toAdd.linksBefore[k]; the edges out of them (by output port)
     * leave from the ports [pairLinksAfter] gives. The new nodes take the place of the first removed one.
     */
    fun wire(insert: Insert<N, E, *>) {
        val old = insert.toRemove.nodes
        val new = insert.toAdd
        val inOld = IdentitySet<N>().apply { addAll(old) }
        val inNew = IdentitySet<N>().apply { addAll(new.nodes()) }
        if (!present.containsAll(inOld)) fail("nodes to replace are not in the graph: $old")
        if (new.nodes().any { it in present && it !in inOld }) fail("inserted nodes are already in the graph: ${new.nodes()}")
        if ((new.linksBefore + new.linksAfter).any { it.node !in inNew } || new.edges().any { it.from !in inNew || it.to !in inNew })
            fail("links or edges of the insert name nodes outside it: ${new.nodes()}")

        val into = IdentityHashMap<N, MutableList<Int>>()
        val outOf = IdentityHashMap<N, MutableList<Int>>()
        edges.forEachIndexed { i, e ->
            when {
                e == null -> {}
                e.from in inOld && e.to in inOld -> edges[i] = null
                e.to in inOld -> into.getOrPut(e.to) { mutableListOf() } += i
                e.from in inOld -> outOf.getOrPut(e.from) { mutableListOf() } += i
            }
        }
        val before = old.flatMap { n -> into[n].orEmpty().sortedBy { edges[it]!!.toIndex } }
        val after = old.flatMap { n -> outOf[n].orEmpty().sortedBy { edges[it]!!.fromIndex } }
        if (before.size != new.linksBefore.size) fail("links before don't match: ${before.size} edges in, ${new.linksBefore.size} links")
        val starts = pairLinksAfter(after.map { edges[it]!!.startpoint }, new.linksAfter)
            ?: fail("links after don't match: ${after.size} edges out, ${new.linksAfter.size} links")
        before.forEachIndexed { k, i -> edges[i] = edges[i]!!.let { it.new_(it.startpoint, new.linksBefore[k]) } }
        after.forEachIndexed { k, i -> edges[i] = edges[i]!!.let { it.new_(starts[k], it.endpoint) } }

        val at = nodes.indexOfFirst { it in inOld }
        nodes.removeAll { it in inOld }
        nodes.addAll(at, new.nodes())
        present.removeAll(inOld)
        present.addAll(inNew)
        edges += new.edges()
    }

    /** Nodes in topological order, each as early as its place allows (unchanged when already ordered). */
    fun sortedNodes(): List<N> {
        val pos = IdentityHashMap<N, Int>()
        nodes.forEachIndexed { i, n -> pos[n] = i }
        val next = List(nodes.size) { mutableListOf<Int>() }
        val waits = IntArray(nodes.size)
        for (e in edges) {
            val f = pos[e?.from ?: continue] ?: continue
            val t = pos[e.to] ?: continue
            next[f] += t
            waits[t]++
        }
        val ready = PriorityQueue(nodes.indices.filter { waits[it] == 0 })
        val done = BooleanArray(nodes.size)
        val sorted = mutableListOf<N>()
        while (ready.isNotEmpty()) {
            val i = ready.poll()
            done[i] = true
            sorted += nodes[i]
            next[i].forEach { if (--waits[it] == 0) ready += it }
        }
        // Nodes on a cycle keep their places after the others.
        return sorted + nodes.filterIndexed { i, _ -> !done[i] }
    }
}

/** Rebuilds [graph] with node n replaced by f(n) (same node: no change); edges follow their nodes. */
private fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>> mapNodes(graph: G, f: (N) -> N): G {
    val map = IdentityHashMap<N, N>()
    graph.nodes.forEach { map[it] = f(it) }
    if (graph.nodes.all { map[it] === it }) return graph
    fun m(n: N) = if (map.containsKey(n)) map.getValue(n) else n
    val edges = graph.edges.map { e ->
        if (m(e.from) === e.from && m(e.to) === e.to) e
        else e.new_(EdgeStartpoint(m(e.from), e.fromIndex), EdgeEndpoint(m(e.to), e.toIndex))
    }
    return graph.emptyBuilder().addNodes(graph.nodes.map(::m)).addEdges(edges).build(graph.spec)
}

/**
 * Visits the nodes in order and replaces each by [matchNode] of it. [myMap] holds the results of the
 * nodes visited so far.
 */
abstract class SimpleReplacerOneToOne<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    val origGraph: G,
) : Replacer<N, E, G> {
    private val results = IdentityHashMap<N, N>()
    protected val myMap: Map<N, N> get() = results

    abstract fun matchNode(node: N): N

    override fun replace(): G {
        origGraph.nodes.forEach { results[it] = matchNode(it) }
        return mapNodes(origGraph) { results.getValue(it) }
    }
}

/** Replaces each node (by identity) as [getNewNodesMap] says; nodes not in the map stay. */
abstract class ReplacerByMap<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    val origGraph: G,
) : Replacer<N, E, G> {
    abstract fun getNewNodesMap(): IdentityHashMap<N, N>

    override fun replace(): G {
        val map = getNewNodesMap()
        return mapNodes(origGraph) { if (map.containsKey(it)) map.getValue(it) else it }
    }
}
