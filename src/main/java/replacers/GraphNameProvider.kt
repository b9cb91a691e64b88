package replacers

import graph.NnGraph
import kgraph.splitIndex

class GraphNameProvider(val graph: NnGraph) {
    /**
     * Maps each name prefix to the set of index suffixes already used in the graph.
     */
    private val names = graph.nodes.map { it.name.splitIndex() }
        .groupBy { it.first }
        .mapValues { it.value.map { (_, idx) -> idx }.toMutableSet() }
        .toMutableMap()

    fun nameFor(prefix: String): String {
        val set = names.computeIfAbsent(prefix) { mutableSetOf() }
        // The first name for a prefix is the bare prefix, which takes index 0.
        if (set.size == 0) {
            set += 0
            return prefix
        }

        // The search starts at the set's size, so with {0, 1} it yields "prefix_2"; the set cannot
        // hold all of the size + 1 indices searched, so one of them is free.
        for (idx in set.size..2 * set.size) {
            if (idx !in set) {
                set += idx
                return "${prefix}_$idx"
            }
        }
        throw RuntimeException("Can't create name for a node")
    }
}
