/*
 * Rewrites a softmax whose axis is not the last dimension into transpose, softmax over axis -1,
 * transpose. matchAndGenerateInsert checks each node, and for such a softmax generateReplacement
 * builds the three-layer insert, reading shapes from the first input shape in origGraph. Both
 * transposes use the same axis swap, which is its own inverse, so the output keeps the original
 * softmax's layout.
 */
package replacers

import conversion.Shapes
import branoBex.transposeShape
import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerSoftmax
import uni.model.model.uni.layer.UniLayerTranspose
import uni_extensions.ExtendedProperties
import uni_extensions.layers.getInShapes

/**
 * Swaps the softmax axis to the last dimension using transposes.
 */
class SoftmaxAxisReplacer(graph: NnGraph) : NnReplacer(graph) {

    /**
     * Gets shapes of the in blob of the specified layer.
     *
     * Note: for ops with single input only
     */
    private fun getFirstInShape(node: UniLayer): Shape {
        return node.getInShapes(origGraph).first()
    }

    /**
     * Gets positive value of softmax axis
     */
    private fun getDim(node: UniLayerSoftmax): Int {
        return Shapes.getPositiveDim(getFirstInShape(node), node.axis)
    }

    /**
     * Checks if node softmax axis is not the last dimension
     */
    private fun canBeReplaced(node: UniLayerSoftmax): Boolean {
        // A softmax already on the last axis, e.g. dim 2 of a rank-3 shape, is not matched.
        return getDim(node) != getFirstInShape(node).rank - 1
    }

    /**
     * Generates new insert for node
     *
     * Note: takes into account only op with single input
     */
    private fun generateReplacement(softmax: UniLayerSoftmax): InsertedGraph<UniLayer, NnEdge> {
        val dim = getDim(softmax)
        val last = getFirstInShape(softmax).rank - 1
        // Swaps only dim and last: rank 4 with dim 1 gives [0, 3, 2, 1], and applying it twice
        // restores the original order.
        val axisIndicesTransposition = (0..last).toMutableList().apply {
            this[dim] = last
            this[last] = dim
        }.toList()

        val inEdges = origGraph.inEdges(softmax)
        // The insert wires a single input, so a softmax with more than one in edge fails here
        // instead of being rewritten.
        inEdges.size.shouldEqual(1).orFail { "Softmax has more that one in edge! $softmax" }
        val inEdge = inEdges.first()

        val inTranspose = UniLayerTranspose(softmax.name + "_saitr",
                axisIndicesTransposition,
                softmax.getInShapes(origGraph).transposeShape(axisIndicesTransposition),
                inEdge.from.outDtypes
        )

        // After the first transpose the original axis sits last, so -1 selects it.
        val newSoftmax = UniLayerSoftmax(softmax.name + "_sa",
                -1,
                inTranspose.outShapes,
                softmax.outDtypes
        )

        // Only the outgoing transpose carries the softmax's extended attributes plus its
        // breadcrumb, tying the rewritten output back to the original layer.
        val outTranspose = UniLayerTranspose(softmax.name + "_saotr",
                axisIndicesTransposition,
                newSoftmax.outShapes.transposeShape(axisIndicesTransposition),
                newSoftmax.outDtypes,
                extendedAttr = softmax.extendedAttr + ExtendedProperties.breadcrumbsProperty.asAnyMap(ExtendedProperties.breadcrumbsProperty(softmax))
        )

        val layers = listOf(inTranspose, newSoftmax, outTranspose)
        val edges = listOf(
                NnEdge(inTranspose, 0, newSoftmax, 0),
                NnEdge(newSoftmax, 0, outTranspose, 0)
        )

        // External input enters inTranspose port 0 and the result leaves outTranspose port 0.
        return InsertedGraph(layers, edges, listOf(EdgeEndpoint(inTranspose, 0)), listOf(EdgeStartpoint(outTranspose, 0)))
    }

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return when {
            node is UniLayerSoftmax && canBeReplaced(node) -> {
                Insert(makeSubGraph(node), generateReplacement(node))
            }
            else -> null
        }
    }
}
