// Stand-in for the outside uni_extensions library: a comparer of graphs, layer by layer and field by field.
package uni_extensions.compare

import graph.NnGraph
import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayer

private typealias Step = Pair<Pair<String, String>, Pair<Any, Any>>

/**
 * Compares two values part by part: graphs (NnGraph or UniGraph) by their layers, pairwise in
 * order, and their edges; layers by their fields. Each difference, up to [maxErrors], is kept as
 * its locator: the steps from the compared values down to it, each step its two texts and its two
 * parts. A field's step has the texts `<op>.<field> = <value>` and the parts `<op>.<field>`.
 */
open class Comparer(private val maxErrors: Int) {
    val errorLocators = mutableListOf<List<Step>>()
    private var texts = "" to ""

    /** The last compared values as text, a layer a line. */
    fun left() = texts.first
    fun right() = texts.second

    fun errorLocatorToString(i: Int) = errorLocators[i].joinToString(" / ") { (t, _) -> if (t.first == t.second) t.first else "${t.first} <> ${t.second}" }

    /** Whether [a] and [b] are equal; their differences are recorded under [name]. */
    fun requireEqual(name: String, a: Any?, b: Any?): Boolean {
        texts = text(a) to text(b)
        return compare(emptyList(), name, a, b)
    }

    private fun compare(path: List<Step>, name: String, a: Any?, b: Any?): Boolean {
        val (la, lb) = layers(a) to layers(b)
        if (a == null || b == null || la == null || lb == null) return (a == b).also { if (!it) differ(path, name, a, b) }
        val here = path + ((name to name) to (a to b))
        if (la.size != lb.size) return false.also { differ(here, "layers", la.size, lb.size) }
        val layersEqual = la.zip(lb).map { (x, y) -> compareLayers(here, x, y) }.all { it }
        return compare(here, "edges", edges(a), edges(b)) && layersEqual
    }

    private fun compareLayers(path: List<Step>, a: UniLayer, b: UniLayer): Boolean {
        val here = path + ((a.name to b.name) to (a to b))
        return (a.fields.keys + b.fields.keys).filter { a.fields[it] != b.fields[it] }.onEach {
            if (errorLocators.size < maxErrors) errorLocators += here + (("${a.op}.$it = ${a.fields[it]}" to "${b.op}.$it = ${b.fields[it]}") to ("${a.op}.$it" to "${b.op}.$it"))
        }.isEmpty()
    }

    private fun differ(path: List<Step>, name: String, a: Any?, b: Any?) {
        if (errorLocators.size < maxErrors) errorLocators += path + (("$name = $a" to "$name = $b") to (name to name))
    }

    private fun layers(g: Any?) = when (g) {
        is NnGraph -> g.nodes
        is UniGraph -> g.layerNode
        else -> null
    }

    private fun edges(g: Any) = when (g) {
        is NnGraph -> g.edges.map { "${it.from.name}:${it.fromIndex}->${it.to.name}:${it.toIndex}" }
        else -> (g as UniGraph).uniEdges.map { "${it.from.name}:${it.fromIndex}->${it.to.name}:${it.toIndex}" }
    }.sorted()

    private fun text(g: Any?) = layers(g)?.joinToString("\n") ?: g.toString()
}
