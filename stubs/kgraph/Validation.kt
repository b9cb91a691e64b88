// Stand-in for the outside kgraph library: graph specifics, validators, collected errors and graph exceptions.
package kgraph

import java.util.IdentityHashMap

enum class GraphStateLenience { REJECT, ACCEPT }

/** A named setting of graph specifics; [default] holds when the specifics do not set it. */
class SpecProperty<T, G>(val name: String, val default: T) {
    override fun toString() = name
}

/**
 * The validators a graph runs and its property values. A lenient spec rejects nothing through
 * [rejects]; [validateOnBuild] makes [GraphBuilder.build] validate the graph.
 */
class GraphSpecifics<G>(
    val validators: List<Validator<G>>,
    val lenient: Boolean,
    val validateOnBuild: Boolean,
    private val properties: Map<SpecProperty<*, G>, Any?>,
) {
    constructor(validators: Array<Validator<G>> = arrayOf()) : this(validators.toList(), false, true, emptyMap())

    fun without(validatorName: String) =
        GraphSpecifics(validators.filter { it.validatorName != validatorName }, lenient, validateOnBuild, properties)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(p: SpecProperty<T, G>): T = if (p in properties) properties[p] as T else p.default
}

fun <G> GraphSpecifics<G>.rejects(p: SpecProperty<GraphStateLenience, G>) = !lenient && this[p] == GraphStateLenience.REJECT

class SpecificsBuilder<G>(
    private val lenient: Boolean,
    private val validateOnBuild: Boolean,
    private val validators: MutableSet<Validator<G>>,
    private val properties: MutableMap<SpecProperty<*, G>, Any?>,
) {
    fun with(v: Validator<G>) = apply { validators += v }
    fun build() = GraphSpecifics(validators.toList(), lenient, validateOnBuild, properties.toMap())
}

/** A graph check; null or an empty collector means it passed. */
abstract class Validator<G> {
    /** The class name without "Validator", first letter lower-case: OutputsConnectionValidator is "outputsConnection". */
    open val validatorName: String
        get() = javaClass.simpleName.removeSuffix("Validator").replaceFirstChar { it.lowercase() }

    abstract fun test(graph: G): ErrorCollector?
}

private fun failure(msg: String) = ErrorCollector().apply { addError(msg) }

class EmptyGraphValidator<G : IndexedGraph<*, *, *, *>> : Validator<G>() {
    override fun test(graph: G) = if (graph.nodes.isEmpty()) failure("The graph has no nodes") else null
}

/** Fails when the nodes fall into more than one weakly connected component. */
class ConnectedGraphValidator<G : IndexedGraph<*, *, *, *>> : Validator<G>() {
    override fun test(graph: G): ErrorCollector? {
        val root = IdentityHashMap<Any?, Any?>()
        graph.nodes.forEach { root[it] = it }
        fun find(n: Any?): Any? {
            var r = n
            while (root[r] !== r) r = root[r]
            var x = n
            while (x !== r) x = root.put(x, r)
            return r
        }
        for (e in graph.edges) {
            if (e.from in root && e.to in root) root[find(e.from)] = find(e.to)
        }
        val parts = graph.nodes.count { find(it) === it }
        return if (parts > 1) failure("The graph is not connected: $parts separate parts") else null
    }
}

/** Fails when an edge goes from a later node to an earlier one. */
class TopologyOrderValidator<G : IndexedGraph<*, *, *, *>> : Validator<G>() {
    override fun test(graph: G) = if (graph.isTopologicallyOrdered()) null else failure("The graph is not topologically ordered")
}

class ErrorCollector {
    private val errors = mutableListOf<String>()

    fun addError(msg: String) {
        errors += msg
    }

    fun add(other: ErrorCollector) {
        errors += other.errors
    }

    fun hasErrors() = errors.isNotEmpty()
    fun asOneError(msg: KErrorMsg) = KGraphException(msg, text = "${msg.message}:\n$this")
    override fun toString() = errors.joinToString("\n")
}

/** A coded message. */
abstract class KErrorMsg(val code: String, val message: String)

object GraphValidationError : KErrorMsg("GC_FAIL", "Graph construction failure")

open class KGraphException(msg: KErrorMsg, text: String = msg.message) : RuntimeException("${msg.code}: $text")

/** A replacement that cannot be wired into [failingGraph]. */
class KGraphReplacerException(message: String, val failingGraph: IndexedGraph<*, *, *, *>) : RuntimeException(message)
