package replacers

import graph.NnEdge
import graph.NnGraph
import java.util.IdentityHashMap
import kgraph.KErrorMsg
import kgraph.KGraphException
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer
import uni_extensions.ExtendedProperties.allocationData
import uni_extensions.ExtendedProperties.breadcrumbsProperty
import uni_extensions.ExtendedProperties.fusedBreadcrumbsProperty
import uni_extensions.ExtendedProperties.theFusedAllocations
import uni_extensions.ExtendedProperties.theFusedOrigin
import uni_extensions.layers.UniLayerFused
import uni_extensions.logging.ConvUnexpected
import uni_extensions.logging.FlnConvError

class ExpandFused(origGraph: NnGraph) : NnReplacer(origGraph) {
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        if (node is UniLayerFused) {
        } else return null

        val toRemove = makeSubGraph(node)
        val innerGraph = node.subGraph
        val edgesBefore = graph.inEdges(node)
        // The inserted subgraph's inputs replace the fused node's incoming edges one for one, so
        // both counts must agree.
        if (edgesBefore.size != toRemove.linksBefore.size) {
            throw KGraphException(object : KErrorMsg("REQ_FAIL", "edgesBefore.size != toRemove.linksBefore.size") {})
        }
        val allocations = node.allocationData()

        /** [UniLayerFused] has a concept of workaround when its number of outputs may be
         * greater than number of its inputs. However here when we expand fused [UniLayerFused]
         * into a raw [HyperGraph] we shall respect raw rules that number of inputs shall be equal to
         * number of outputs.
         */
        // With repeated outer links, one inner link per distinct outer link: the insert pairs each
        // outer edge with the inner link of its port.
        val newLinksAfter = if (toRemove.linksAfter.size == innerGraph.linksAfter.size ||
            toRemove.linksAfter.distinct().size == innerGraph.linksAfter.size) {
            innerGraph.linksAfter
        } else {
            throw ConvUnexpected(FlnConvError.message("Can't expand fused layer ${node.name} since subGraph" +
                    "links-after ${innerGraph.linksAfter} don't match: ${toRemove.linksAfter} "))
        }
        val toAdd = InsertedGraph(innerGraph.nodes(), innerGraph.edges(), innerGraph.linksBefore, newLinksAfter)

        // Keys compare by identity, so inner layers that are equal by value still map to separate
        // copies.
        val destination = innerGraph.nodes().associateTo(IdentityHashMap()) { layer ->
            layer to LayerBuilder(layer).apply {
                addNew(theFusedOrigin, node.name)
                // The allocations property is added only when the fused node has allocation data.
                allocations?.let {
                    addNew(theFusedAllocations, allocations)
                }
                addNew(fusedBreadcrumbsProperty, breadcrumbsProperty(node))
            }.build()
        }
        // Every inner layer is swapped for its copy tagged with the fused node's name and
        // breadcrumbs.
        return Insert(toRemove, toAdd.replaceAll(destination))

    }

}
