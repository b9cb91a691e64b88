/*
 * Rewrites a fully connected layer, then a reshape, then an elementwise activation, so that the
 * activation runs directly on the fully connected output and the reshape comes after it.
 * matchAndGenerateInsert walks backwards from a candidate activation through first input edges.
 * generateReplacement then builds a two-node graph that stands in for the reshape and the
 * activation, while the fully connected layer stays in place. The accepted activation types are
 * listed twice, in thirdLayerMatcher and in the when inside generateReplacement, and both lists
 * must name the same types.
 */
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
import uni.model.model.uni.layer.UniLayerCos
import uni.model.model.uni.layer.UniLayerFullyConnected
import uni.model.model.uni.layer.UniLayerGelu
import uni.model.model.uni.layer.UniLayerHardSigmoid
import uni.model.model.uni.layer.UniLayerHardSwish
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.UniLayerReshape
import uni.model.model.uni.layer.UniLayerSigmoid
import uni.model.model.uni.layer.UniLayerSin
import uni.model.model.uni.layer.UniLayerSwish
import uni.model.model.uni.layer.UniLayerTanh

import uni_extensions.ExtendedProperties

class MatmulReshapeActivationKReplacer(graph: NnGraph) : NnReplacer(graph) {
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return if (thirdLayerMatcher(node)) {
            val secondLayer = graph.inEdges(node).first().startpoint.node
            // The reshape is removed together with the activation, so the match requires that the
            // reshape have exactly one outgoing edge.
            if ((secondLayer is UniLayerReshape) && graph.outEdges(secondLayer).size == 1) {
                val firstLayer = graph.inEdges(secondLayer).first().startpoint.node
                // Any other producer before the reshape gives null, which is also the result of
                // every other failed check below.
                if (firstLayer is UniLayerFullyConnected) {
                    generateReplacement(firstLayer, secondLayer, node)
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun generateReplacement(
            firstLayer: UniLayer,
            secondLayer: UniLayerReshape,
            thirdLayer: UniLayer): Insert<UniLayer, NnEdge, NnGraph> {

        // The moved activation keeps its own attributes plus a breadcrumbs entry rebuilt from its
        // name, with the two false flags passed as they stand.
        val newActAttr = thirdLayer.extendedAttr + ExtendedProperties.breadcrumbsProperty.asAnyMap(
                ExtendedProperties.breadcrumbsProperty(thirdLayer).copy(thirdLayer.name, false, false))

        // The activation now sees the tensor before the reshape, so it takes the fully connected
        // layer's output shapes and keeps its own dtypes. For example, an output of [1, 768]
        // reshaped to [1, 12, 64] gives an activation shaped [1, 768], and the reshape still
        // yields [1, 12, 64].
        val newActivation = when (thirdLayer) {
            is UniLayerSigmoid -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerHardSigmoid -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerSwish -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerHardSwish -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerTanh -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerSin -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerCos -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerRelu -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            is UniLayerGelu -> thirdLayer.copy(outShapes = firstLayer.outShapes, extendedAttr = newActAttr)
            else -> throw IllegalArgumentException("[MatmulReshapeActivationKReplacer] 3rd Layer must be Activation")
        }

        // The reshape keeps its own output shapes but takes the activation's dtypes and
        // attributes, since it now produces what the activation produced.
        val newReshape = secondLayer.copy(outDtypes = thirdLayer.outDtypes, extendedAttr = thirdLayer.extendedAttr)
        val nodes = listOf(newActivation, newReshape)
        val innerEdges = listOf(NnEdge(newActivation, 0, newReshape, 0))
        // The outside input, the fully connected output, enters the activation at port 0, and the
        // old activation's consumers are fed from the reshape's port 0.
        val insterted = InsertedGraph(nodes, innerEdges, listOf(EdgeEndpoint(newActivation, 0)), listOf(EdgeStartpoint(newReshape, 0)))

        // Only the reshape and the activation are replaced, and the fully connected layer remains
        // the producer of the new activation's input.
        val toBeReplaced = SubGraph(listOf(secondLayer, thirdLayer), graph)
        return Insert(toBeReplaced, insterted)
    }

    private fun thirdLayerMatcher(node: UniLayer): Boolean =
            node is UniLayerSigmoid || node is UniLayerHardSigmoid
                    || node is UniLayerSwish || node is UniLayerHardSwish
                    || node is UniLayerTanh
                    || node is UniLayerSin || node is UniLayerCos
                    || node is UniLayerRelu
                    || node is UniLayerGelu
}
