package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import kgraph.replacer.SubGraph
import uni.model.model.copy.copy
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerRelu
import uni_extensions.ExtendedProperties
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.minMaxList
import uni_extensions.common.signedness
import uni_extensions.common.withMl
import uni_extensions.common.withSignedness

/**
 * Merge chains of two or more UniLayerRelu nodes into one.
 * new UniLayerRelu:
 *  name = old first relu name + "_merged"
 *  clipping_value = relus.map{minimal clipping_value}
 *  outdtypes = type of last relu, signed if any relu is signed, with the max of the first relu
 */
class ReluMergerKReplacer(graph: NnGraph) : NnReplacer(graph) {

    /**
     * @see [kgraph.replacer.Replacer.matchAndGenerateInsert]
     */
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? = when {
        // A single relu gives a chain of one, which returns null and leaves it in place.
        node is UniLayerRelu -> findReluChain(node)
            .takeIf { it.size > 1 }
            ?.let { generateReplacement(it) }
        else -> null
    }

    /**
     * generates and returns a replacement insert for [reluList].
     */
    private fun generateReplacement(reluList: List<UniLayerRelu>): Insert<UniLayer, NnEdge, NnGraph> {
        val firstRelu = reluList.first()
        val lastRelu = reluList.last()
        // Safe to index because chains shorter than two are never passed in.
        val secondRelu = reluList[1]
        // The tightest clip wins, e.g. clipping values 6 and 3 give 3.
        val newClippingValue = reluList.minOf { it.clippingValue }

        // breadcrumbs id of the merged layer: second relu name + "_merged" for longer chains, else the last relu name
        val newBreadcrumbsId = if (reluList.size > 2) {
            secondRelu.name + "_merged"
        } else {
            lastRelu.name
        }
        // Attributes come from the last relu, with only the breadcrumbs replaced.
        val newExtendedAttr = lastRelu.extendedAttr +
            ExtendedProperties.breadcrumbsProperty.asAnyMap(
                ExtendedProperties.breadcrumbsProperty(lastRelu).copy(newBreadcrumbsId, false, true)
            )

        // the merged type keeps the max of the first relu
        val firstReluMl = firstRelu.outDtypes.first().minMaxList().first().max

        // Signed if any relu in the chain is signed, e.g. signed then unsigned gives signed.
        val sign = when {
            reluList.any { it.outDtypes.first().signedness() == QtypeSignedness.QtypeSigned } -> QtypeSignedness.QtypeSigned
            else -> QtypeSignedness.QtypeUnsigned
        }
        // Starts from the last relu's type, then overrides its signedness and max.
        val qType = lastRelu.outDtypes.first()
            .withSignedness(sign)
            .withMl(listOf(firstReluMl))

        // Built from the first relu, so its remaining fields come from the start of the chain.
        val newRelu = firstRelu.copy(
            name = firstRelu.name + "_merged",
            clippingValue = newClippingValue,
            outDtypes = listOf(qType),
            extendedAttr = newExtendedAttr
        )

        // Port 0 in and port 0 out take over the chain's entry and exit.
        val insert = InsertedGraph<UniLayer, NnEdge>(
            nodes = listOf(newRelu),
            localEdges = emptyList(),
            incoming = listOf(EdgeEndpoint(newRelu, 0)),
            outgoing = listOf(EdgeStartpoint(newRelu, 0))
        )

        // The whole chain is replaced by the one merged relu.
        return Insert(SubGraph(reluList, graph), insert)
    }

    /**
     * Collects the chain of relu nodes starting at [node] that share its quantization max.
     * @return the relus of the chain, starting with [node].
     */
    private fun findReluChain(node: UniLayerRelu): List<UniLayerRelu> {
        val reluList = mutableListOf<UniLayerRelu>()
        var currentNode: UniLayerRelu = node
        var isContinueFindRelu = true
        // Later relus join only if their max equals this value exactly.
        val firstReluMl = node.outDtypes.first().minMaxList().first().max
        do {
            reluList.add(currentNode)
            // A relu with several out edges is kept as the chain's last member, so no branch is
            // skipped.
            if (isMultiEdge(currentNode)) {
                isContinueFindRelu = false
            }
            // Each relu reached must have at least one out edge, or first() throws.
            val postNode = graph.outEdges(currentNode).first().endpoint.node
            if (postNode is UniLayerRelu && postNode.isSameQType(firstReluMl)) {
                currentNode = postNode
            } else {
                isContinueFindRelu = false
            }
        } while (isContinueFindRelu)
        return reluList
    }

    private fun UniLayerRelu.isSameQType(firstReluMl: Float): Boolean {
        // Exact float comparison, so a tiny difference in max ends the chain.
        return this.outDtypes.first().minMaxList().first().max == firstReluMl
    }

    /**
     * Check if the given node connect to more than one node.
     * @return true if the node is related to more than one node.
     */
    private fun isMultiEdge(node: UniLayerRelu) = graph.outEdges(node).size > 1
}
