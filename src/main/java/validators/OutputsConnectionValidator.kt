package validators

import graph.NnGraph
import kgraph.ErrorCollector
import kgraph.Validator
import kgraph.rejects
import uni.model.model.uni.layer.UniLayer

/**
 * Checks if all outputs are hooked up.
 * If not it creates an error for every layer whose outputs are not all assigned.
 */
class OutputsConnectionValidator : Validator<NnGraph>() {
    override fun test(graph: NnGraph): ErrorCollector {
        val errors = ErrorCollector()

        // Dangling outputs are reported only when the spec rejects danglingOutput.
        if (graph.spec.rejects(danglingOutput)) {
            val invalidOutputs = graph.nodes.filter { hasProblem(graph, it) }
            invalidOutputs.forEach {
                errors.addError("Not all the outputs for layer: ${it.name} are assigned")
            }
        }
        return errors
    }

    companion object {
        fun hasProblem(graph: NnGraph, layer: UniLayer): Boolean {
            // distinct() is used because one output index may feed several edges.
            val outputs = graph.outEdges(layer).map { it.fromIndex }.sorted().distinct()
            // Used indices must be exactly 0..n-1 with no gaps, so [0, 2] fails.
            val valid = layer.validOutputRange.let { (outputs.size in it) && (outputs == outputs.indices.toList()) }
            return !valid
        }
    }
}
