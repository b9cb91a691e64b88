/*
 * Rewrites each matmul whose two inputs are not both of rank 2 by placing a reshape in front of
 * each input. matchAndGenerateInsert tests the ranks with isNotRank2InShapes and only then calls
 * generateReplacement. That method gets target shapes from UniLayerMatmulExtension.fixShapes,
 * names the two reshapes through the shared namer and returns an Insert that swaps the matmul for
 * the two reshapes plus the same matmul. Because namer keeps its sets across calls, names handed
 * out for earlier matmuls stay taken.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import kgraph.replacer.SubGraph
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.UniLayerReshape
import uni_extensions.ExtendedProperties.breadcrumbsProperty
import uni_extensions.layers.UniLayerMatmulExtension

class MatMulKReplacer(graph: NnGraph) : NnReplacer(graph) {
    // namer gives the reshapes unique names, also when one producer feeds several matmuls.
    val namer = GraphNameProvider(graph)

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        // Either input off rank 2 is enough: shapes [2,4,3] and [3,5] match, while [4,3] and [3,5]
        // return null.
        return if (node is UniLayerMatmul && isNotRank2InShapes(node)) {
            generateReplacement(node)
        } else {
            null
        }
    }

    private fun generateReplacement(matmul: UniLayerMatmul):
            Insert<UniLayer, NnEdge, NnGraph> {
        /* A reshape is inserted in front of each matmul input, giving the
         * inputs the shapes computed by fixShapes.
         */
        val inAShape = graph.inEdges(matmul).first().shape
        val inBShape = graph.inEdges(matmul).last().shape
        val (fixedAShape, fixedBShape) = UniLayerMatmulExtension.fixShapes(
            matmul,
            inAShape,
            inBShape
        )

        val nodeBeforeMatmulA = graph.inEdges(matmul).first().startpoint.node
        val nodeBeforeMatmulB = graph.inEdges(matmul).last().startpoint.node

        // Reshape names are the producer's name plus "_amr" or "_bmr" (and an index when taken), and
        // each reshape copies the producer's attributes with its own breadcrumb.
        val newReshapeAName = namer.nameFor("${nodeBeforeMatmulA.name}_amr")
        // The reshape's target and its single output shape are both fixedAShape; dtypes come from
        // the producer and history from the matmul.
        val newReshapeA = UniLayerReshape(newReshapeAName,
            fixedAShape,
            listOf(fixedAShape),
            nodeBeforeMatmulA.outDtypes,
            matmul.history,
            nodeBeforeMatmulA.extendedAttr + breadcrumbsProperty.asAnyMap(
                breadcrumbsProperty(nodeBeforeMatmulA).copy(newReshapeAName)
            ))

        val newReshapeBName = namer.nameFor("${nodeBeforeMatmulB.name}_bmr")
        val newReshapeB = UniLayerReshape(newReshapeBName,
            fixedBShape,
            listOf(fixedBShape),
            nodeBeforeMatmulB.outDtypes,
            matmul.history,
            nodeBeforeMatmulB.extendedAttr + breadcrumbsProperty.asAnyMap(
                breadcrumbsProperty(nodeBeforeMatmulB).copy(newReshapeBName)
            ))

        // Reshape A feeds matmul port 0 and B port 1, keeping the first/last order used to read
        // the input shapes.
        val newEdges = listOf(
            NnEdge(newReshapeA, 0, matmul, 0),
            NnEdge(newReshapeB, 0, matmul, 1)
        )

        // The links-before are the reshapes' inputs, in the order of the matmul's ports. This lets
        // the outer edges that entered the matmul now enter the reshapes, while matmul output 0
        // stays the only link after.
        val toBeInserted = InsertedGraph(listOf(newReshapeA, newReshapeB, matmul),
            newEdges,
            listOf(
                EdgeEndpoint(newReshapeA, 0),
                EdgeEndpoint(newReshapeB, 0)
            ), listOf(
                EdgeStartpoint(matmul, 0)
            )
        )
        // Only the matmul is removed; its producers stay in the graph.
        val toBeReplaced = SubGraph(listOf(matmul), graph)
        return Insert(toBeReplaced, toBeInserted)
    }

    private fun isNotRank2InShapes(node: UniLayerMatmul): Boolean {
        val aInputShapeSize = graph.inEdges(node).first().shape.elements.size
        val bInputShapeSize = graph.inEdges(node).last().shape.elements.size
        return (aInputShapeSize != 2 || bInputShapeSize != 2)
    }
}
