/*
 * Finds rank-3 strided slices whose input and output shapes both have 1 as their first and last
 * dimension and whose middle input dimension is at least limitSize. Each such slice is replaced by
 * a chain of three layers: a reshape down to rank 1, a one-dimensional slice, and a reshape back
 * up. matchAndGenerateInsert checks the match with canBeReplaced before it builds anything, and
 * the insert replaces the subgraph made from the single matched node.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerReshape
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni.model.model.uni.layer.shapeOf
import uni_extensions.ExtendedProperties.breadcrumbsProperty
import uni_extensions.common.withMlAxis
import uni_extensions.layers.getInShapes

class StrideSliceSqueezeExpandKReplacer(graph: NnGraph) : NnReplacer(graph) {

    /**
     * Only the first input shape and the first output shape are checked, and any input rank other
     * than 3 gives false; for example, input [1, 200000, 1] with output [1, 100, 1] passes, while
     * input [1, 100000, 1] fails because 100000 < 131070.
     */
    private fun canBeReplaced(n: UniLayerStrideSlice): Boolean {
        val inShape = getInShapes(n, graph).first()
        return if (inShape.rank == 3) {
            val outShape = n.outShapes.first()
            //squeeze/expand
            val expectedShape = inShape.elements[0] == 1 && inShape.elements[2] == 1
            val expectedOutShape = outShape.rank == 3 &&
                    outShape.elements[0] == 1 &&
                    outShape.elements[2] == 1
            //strided slice has internal limit max() = 131070 on length
            //but we don't know concrete values of begin/end/stride
            //so the replacement is used once the sliced length reaches the limit
            val expectedSize = inShape.elements[1] >= limitSize
            expectedShape && expectedSize && expectedOutShape
        } else {
            false
        }
    }

    companion object {
        val limitSize: Int = 131070
    }

    // Replaces a rank-3 slice by squeeze reshape -> rank-1 slice -> expand reshape
    private fun generateReplacement(slice: UniLayerStrideSlice): InsertedGraph<UniLayer, NnEdge> {
        // Only the middle dimension is kept, so [1, N, 1] becomes [N], and the dtype gets ML axis
        // 0 because the tensor now has a single axis.
        val shape1 = shapeOf(getInShapes(slice, graph).first().elements.subList(1, 2))
        val reshape1 = UniLayerReshape(slice.name + "_sssr", shape1, listOf(shape1), listOf(slice.outDtypes.first().withMlAxis(0)))

        // Only the entries for index 1 (the middle axis) are kept, since both outer axes have size
        // 1 in the input and in the output.
        val newBegin = slice.begin.subList(1, 2)
        val newEnd = slice.end.subList(1, 2)
        val newStride = slice.stride.subList(1, 2)
        val newOutShape = shapeOf(slice.outShapes.first().elements.subList(1, 2))
        // The new slice keeps the original name, and its breadcrumbs are copied with fused and
        // isRemoved both reset to false.
        val newSlice = UniLayerStrideSlice(
            slice.name,
            newBegin,
            newEnd,
            newStride,
            0,
            0,
            0,
            0,
            0,
            listOf(newOutShape),
            listOf(slice.outDtypes.first().withMlAxis(0)),
            extendedAttr = slice.extendedAttr +
                    breadcrumbsProperty.asAnyMap(breadcrumbsProperty(slice).copy(fused = false, isRemoved = false))
        )

        // Restores the original output shape and dtypes, so consumers downstream receive the same
        // tensor as before; the breadcrumbs are copied unchanged.
        val reshape2 = UniLayerReshape(
            slice.name + "_sser", slice.outShapes.first(), slice.outShapes, slice.outDtypes,
            extendedAttr = slice.extendedAttr + breadcrumbsProperty.asAnyMap(breadcrumbsProperty(slice))
        )

        val layers: List<UniLayer> = listOf(reshape1, newSlice, reshape2)
        val edges: List<NnEdge> = listOf(
            NnEdge(reshape1, 0, newSlice, 0),
            NnEdge(newSlice, 0, reshape2, 0)
        )
        // The chain is attached to the surrounding graph only through the input port of reshape1
        // and the output port of reshape2.
        val linksBefore = listOf(EdgeEndpoint(reshape1, 0))
        val linksAfter = listOf(EdgeStartpoint(reshape2, 0))

        return InsertedGraph(layers, edges, linksBefore, linksAfter)
    }

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return when {
            // Any node that is not a matching UniLayerStrideSlice returns null and is left
            // untouched.
            node is UniLayerStrideSlice && canBeReplaced(node) ->
                Insert(
                    makeSubGraph(node),
                    generateReplacement(node)
                )

            else -> null
        }
    }
}
