/*
 * Checks every node of the graph for contended inputs and for a properly numbered set of input
 * slots, adding one error per faulty node. A contention is reported first and skips the numbering
 * check for that node.
 */
package validators

import altair.dnn.common.model.layers.Output
import graph.NnGraph
import kgraph.ErrorCollector
import kgraph.Validator
import kotlin.ranges.IntRange
import uni.model.model.uni.layer.UniLayer

/** Checks if all inputs are hooked up. */
class InputsConnectionValidator : Validator<NnGraph>() {
    override fun test(graph: NnGraph): ErrorCollector {
        val errors = ErrorCollector()
        for (node: UniLayer in graph.nodes) {
            val inEdges = graph.inEdges(node)
            // Groups incoming edges by target index; an index reached by more than one edge is a
            // contention.
            val contentions = inEdges.groupBy { edge -> edge.toIndex }.filterValues { edges -> edges.size > 1 }
            if (contentions.isNotEmpty()) {
                errors.addError("There is a contention in layer: ${node.name} in inputs: ${contentions.keys}")
                continue
            }
            // The output sync layer accepts up to 10000 inputs
            val validRange =
                if (node.op == "Output" && node.name == Output.OUTPUT_SYNC_NAME()) 1..10000
                else node.validInputRange
            val inputs = inEdges.map { it.toIndex }
            if (!isValidInputSequence(inputs, validRange)) {
                errors.addError("Inputs for layer: ${node.name} are misalligned: $inputs ")
            }
        }
        return errors
    }

    /**
     * Valid when the edge count is in range and either all indices are 0 or the sorted indices are
     * exactly 0..n-1; e.g. [1,0,2] passes, [0,2] fails.
     */
    private fun isValidInputSequence(list: List<Int>, range: IntRange) =
        list.size in range && list.let { l -> l.all { it == 0 } || l.sorted() == l.indices.toList() }
}
