// Stand-in for the outside kgraph library: node ports, indexed edges, immutable graphs and their builders.
package kgraph

import java.util.Collections
import java.util.IdentityHashMap

/** One port of a node; equal when the kind, node and index are equal. */
open class EdgeLink<out N>(val node: N, val index: Int) {
    override fun equals(other: Any?) =
        other is EdgeLink<*> && other.javaClass == javaClass && other.node == node && other.index == index

    override fun hashCode() = (node?.hashCode() ?: 0) * 31 + index
    override fun toString() = "$node:$index"
}

/** An output port. */
class EdgeStartpoint<out N>(node: N, index: Int) : EdgeLink<N>(node, index)

/** An input port. */
class EdgeEndpoint<out N>(node: N, index: Int) : EdgeLink<N>(node, index)

interface IndexedEdge<N, E : IndexedEdge<N, E>> {
    val startpoint: EdgeStartpoint<N>
    val endpoint: EdgeEndpoint<N>
    val from: N get() = startpoint.node
    val to: N get() = endpoint.node
    val fromIndex: Int get() = startpoint.index
    val toIndex: Int get() = endpoint.index

    /** The same kind of edge between other ports. */
    fun new_(from: EdgeStartpoint<N>, to: EdgeEndpoint<N>): E
}

abstract class IndexedEdgeImpl<N, E : IndexedEdge<N, E>>(
    override val startpoint: EdgeStartpoint<N>,
    override val endpoint: EdgeEndpoint<N>,
) : IndexedEdge<N, E> {
    override fun equals(other: Any?) =
        other is IndexedEdgeImpl<*, *> && other.javaClass == javaClass && other.startpoint == startpoint && other.endpoint == endpoint

    override fun hashCode() = startpoint.hashCode() * 31 + endpoint.hashCode()
    override fun toString() = "$startpoint->$endpoint"
}

/** A graph property computed once per graph. */
interface CalculatedProperty<T, G> {
    fun calc(graph: G): T
}

/** A node property computed once per graph and node. */
interface CalculatedNodeProperty<T, N, G> {
    fun calc(graph: G, node: N): T
}

/**
 * An immutable graph. Nodes keep the given order and are looked up by identity; inEdges and outEdges
 * return the stored edge objects, sorted by port and then in the given edge order. Nothing is
 * validated on construction: [validate] (run by [GraphBuilder.build]) fills [problems].
 */
abstract class IndexedGraph<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    nodes: Collection<N>,
    edges: Collection<E>,
    val spec: GraphSpecifics<G>,
    private val propertyCache: MutableMap<CalculatedProperty<*, G>, Any?> = LinkedHashMap(),
    private val nodePropertyCache: IdentityHashMap<N, MutableMap<CalculatedNodeProperty<*, N, G>, Any?>> = IdentityHashMap(),
) {
    val nodes: List<N> = nodes.toList()
    val edges: List<E> = edges.toList()
    val problems = ErrorCollector()

    private val ins = IdentityHashMap<N, MutableList<E>>()
    private val outs = IdentityHashMap<N, MutableList<E>>()

    init {
        for (e in this.edges) {
            outs.getOrPut(e.from) { mutableListOf() } += e
            ins.getOrPut(e.to) { mutableListOf() } += e
        }
        ins.values.forEach { l -> l.sortBy { it.toIndex } }
        outs.values.forEach { l -> l.sortBy { it.fromIndex } }
    }

    fun inEdges(n: N): List<E> = ins[n].orEmpty()
    fun outEdges(n: N): List<E> = outs[n].orEmpty()
    fun inNodes(n: N): List<N> = inEdges(n).map { it.from }
    fun outNodes(n: N): List<N> = outEdges(n).map { it.to }
    fun numNodes() = nodes.size

    @Suppress("UNCHECKED_CAST")
    private val self get() = this as G

    fun validate() = spec.validators.forEach { runValidation(it) }

    fun runValidation(v: Validator<G>) {
        v.test(self)?.let { problems.add(it) }
    }

    /** Every edge goes from an earlier node to a later one. */
    fun isTopologicallyOrdered(): Boolean {
        val pos = IdentityHashMap<N, Int>()
        nodes.forEachIndexed { i, n -> pos[n] = i }
        return edges.all { e -> pos[e.from].let { f -> f != null && f < (pos[e.to] ?: -1) } }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getOrCompute(p: CalculatedProperty<T, G>): T =
        (if (p in propertyCache) propertyCache[p] else p.calc(self).also { propertyCache[p] = it }) as T

    @Suppress("UNCHECKED_CAST")
    fun <T> getOrComputeNode(n: N, p: CalculatedNodeProperty<T, N, G>): T? {
        val cache = nodePropertyCache.getOrPut(n) { LinkedHashMap() }
        return (if (p in cache) cache[p] else p.calc(self, n).also { cache[p] = it }) as T?
    }

    abstract fun provideEdge(from: EdgeStartpoint<N>, to: EdgeEndpoint<N>): E
    abstract fun emptyBuilder(): B
    abstract fun toBuilder(): B
}

/** Collects nodes (once each, by identity) and edges; edges may come before their nodes. */
abstract class GraphBuilder<N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>>(
    nodes: Collection<N>,
    edges: Collection<E>,
    val specifics: GraphSpecifics<G>,
) {
    protected val nodes = mutableListOf<N>()
    private val known = IdentitySet<N>()
    protected val edges = edges.toMutableList()

    init {
        addNodes(nodes)
    }

    @Suppress("UNCHECKED_CAST")
    private val self get() = this as B

    abstract fun emptyBuilder(): B
    abstract fun toBuilder(): B
    abstract fun createGraph(nodes: List<N>, edges: List<E>, specifics: GraphSpecifics<G>): G

    fun add(block: B.() -> Unit): B = self.apply(block)
    fun addNode(n: N): B = self.also { if (known.add(n)) nodes += n }
    fun addEdge(e: E): B = self.also { edges += e }
    fun addNodes(c: Collection<N>): B = self.also { c.forEach { addNode(it) } }
    fun addEdges(c: Collection<E>): B = self.also { edges += c }

    /** Drops the nodes (by identity) and every edge that touches them. */
    fun removeNodes(c: Collection<N>): B {
        val gone = IdentitySet<N>().apply { addAll(c) }
        nodes.removeAll { it in gone }
        known.removeAll(gone)
        edges.removeAll { it.from in gone || it.to in gone }
        return self
    }

    /** The graph, validated when the specifics ask for it. */
    fun build(spec: GraphSpecifics<G> = specifics): G =
        createGraph(nodes.toList(), edges.toList(), spec).also { if (spec.validateOnBuild) it.validate() }
}

/** A mutable set that compares its elements by identity. */
class IdentitySet<T> : MutableSet<T> by Collections.newSetFromMap(IdentityHashMap())

fun <T> T.getOrSame(map: Map<T, T>): T = map[this] ?: this

/** Nodes without out-edges, in graph order. */
fun <N, E : IndexedEdge<N, E>, G : IndexedGraph<N, E, G, B>, B : GraphBuilder<N, E, G, B>> IndexedGraph<N, E, G, B>.sinks(): List<N> =
    nodes.filter { outEdges(it).isEmpty() }

/** "conv_3" gives ("conv", 3); a name without a numeric suffix gives (name, 0). */
fun splitIndex(name: String): Pair<String, Int> {
    val cut = name.lastIndexOf('_')
    val index = if (cut < 0) null else name.substring(cut + 1).takeIf { s -> s.all { it.isDigit() } }?.toIntOrNull()
    return if (index == null) name to 0 else name.substring(0, cut) to index
}

@JvmName("splitIndexOf")
fun String.splitIndex(): Pair<String, Int> = splitIndex(this)

fun <T> without(list: List<T>, indices: Collection<Int>): List<T> = list.filterIndexed { i, _ -> i !in indices }
