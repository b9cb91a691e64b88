/*
 * Rejects a graph rewrite by any NnReplacer subclass that changes the output shape seen across a
 * link it reconnects.
 */
package replacers

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Insert
import kgraph.replacer.ReplacerSameApiManyToMany
import sdsplogger.orFail
import uni.model.model.uni.layer.UniLayer
import uni_extensions.logging.ReplacerError

abstract class NnReplacer(origGraph: NnGraph) : ReplacerSameApiManyToMany<UniLayer, NnEdge, NnGraph, NnBuilder>(origGraph) {
    override fun validateInsert(insert: Insert<UniLayer, NnEdge, NnGraph>) {
        val errors = mutableListOf<String>()

        // Each pair is an old link and the new link that takes its place; both must report the
        // same out shape at their port index.
        for ((old, new) in insert.matchedLinksAfter) {
            if (old.node.outShapes[old.index] != new.node.outShapes[new.index]) {
                errors.add("Error: ${this::class.simpleName} changed link ${old} out shapes from ${old.node.outShapes[old.index]} to ${new.node.outShapes[new.index]}")
            }
        }

        // All mismatches are collected first, so one failure reports every changed link, one per
        // line.
        orFail(errors.isEmpty(), ReplacerError {
            errors.joinToString("\n")
        })
    }
}
