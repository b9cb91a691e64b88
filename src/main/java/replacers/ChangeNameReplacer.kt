/*
 * Gives duplicate layer names a fresh numeric suffix, tracking the indices seen for each base name
 * across calls. The first layer with a given name and index keeps it, and later ones are renamed.
 */
package replacers

import branoBex.withName
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Insert
import kgraph.replacer.singletonGraphInsert
import kgraph.splitIndex
import uni.model.model.uni.layer.UniLayer

class ChangeNameReplacer(origGraph: NnGraph) : NnReplacer(origGraph) {
    val namesFound = mutableMapOf<String, MutableSet<Int>>()

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        val (name, index) = splitIndex(node.name)
        val names = namesFound.getOrPut(name) { mutableSetOf() }
        if (index !in names) {
            names += index
            return null
        } else {
            // Duplicate name: pick the first free index starting from the count already used
            var i = names.size
            while (true) {
                if (i !in names) {
                    names += i
                    val newName = name + "_" + i
                    return graph.singletonGraphInsert(
                        node,
                        node.withName(newName),
                    )
                }
                i++
            }
        }
    }
}
