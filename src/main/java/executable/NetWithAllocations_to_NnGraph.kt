/*
 * Converts a net that carries memory allocations into an NnGraph in two steps: first a UniModel
 * built with an empty map, then the graph built from that model.
 */
package executable

import altair.dnn.convert.mem.allocation.NetWithAllocations
import conversion.ComponentDescription
import conversion.StandardComponent
import graph.NnGraph

class NetWithAllocations_to_NnGraph(desc: ComponentDescription) :
    StandardComponent<NetWithAllocations, NnGraph>(desc, Cast.netWithAllocations, Cast.nnGraph) {
    override fun execute(source: NetWithAllocations): NnGraph {
        // No scheduling data is passed here.
        val uniModel = source.toUniModel(emptyMap())
        // The model is turned into the graph with a fixed 0 as the second argument.
        return NnGraph.fromUniModel(uniModel, 0)
    }
}
