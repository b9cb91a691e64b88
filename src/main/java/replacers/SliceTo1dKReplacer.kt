/*
 * Splits a strided slice that changes the length of more than one axis into a chain of slices.
 * Each slice in the chain changes one axis. Sliced axes are found by comparing input and output
 * lengths. Slices are chained from the highest sliced axis down, and each one takes the previous
 * slice's output shape as its input.
 */
package replacers

import branoBex.calcOutShape
import branoBex.calcOutShapes
import branoBex.effectiveBegins
import branoBex.effectiveEnds
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.ImplantBuilder
import kgraph.replacer.Insert
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni_extensions.layers.getInShapes

/**
 * Splits a strided slice over several axes into a chain of slices over one axis each.
 */
class SliceTo1dKReplacer(graph: NnGraph) : NnReplacer(graph) {
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        if (node is UniLayerStrideSlice && node.slicesMoreThan1Dim())
            return generateReplacement(node)
        return null
    }

    private fun generateReplacement(node: UniLayerStrideSlice): Insert<UniLayer, NnEdge, NnGraph> {
        val inShapes = node.getInShapes(graph)
        // Only the first input shape and the first output dtype are used.
        val inShape = inShapes.first()
        val outDT = node.outDtypes.first()
        val zeros = inShape.map{0}
        val ones = inShape.map{1}
        val effBegins = node.effectiveBegins(inShapes)
        val effEnds = node.effectiveEnds(inShapes)
        var nextInShape = inShape
        // Example: input [4,6,8] and output [4,3,2] give slicedAxes [false,true,true], so dims is
        // [2,1]. Axis 2 is sliced first, then axis 1.
        val dims = node.slicedAxes().withIndex().filter { it.value }.map { it.index }.reversed()
        return ImplantBuilder.buildImplant(graph, node) {
            for(dim in dims) {
                val beginSizeAtSplitDim = listOf(effBegins[dim])
                val endSizeAtSplitDim = listOf(effEnds[dim])
                // Begins, ends and strides are the identity (zero, current length and one) on
                // every axis except dim. There they take the node's effective begin, effective end
                // and stride.
                val begins = zeros.take(dim) + beginSizeAtSplitDim + zeros.drop(dim+1)
                // Ends come from nextInShape and not from the original shape, because earlier
                // slices in the chain have already shrunk other axes.
                val ends = nextInShape.elements.take(dim) + endSizeAtSplitDim + nextInShape.elements.drop(dim+1)
                val strides = ones.take(dim) + node.stride[dim] + ones.drop(dim+1)
                val newOutShape = UniLayerStrideSlice.calcOutShapes(listOf(nextInShape), "", begins, ends, strides, 0, 0,
                        0, 0, 0).first()
                nextInShape = newOutShape
                // the last slice keeps the original layer name
                val name = if (dim == dims.last()) node.name else node.name + "_dim_" + dim
                val newSlice = UniLayerStrideSlice(name, begins, ends, strides, 0, 0,
                        0, 0, 0, listOf(newOutShape), listOf(outDT))
                chain(newSlice)
            }
            connectLast()
        }
    }

    private fun UniLayerStrideSlice.slicedAxes() : List<Boolean> {
        val inShape = getInShapes(graph)
        val outShape = calcOutShape(inShape).first().elements
        // Requires the recomputed output shape to equal the shape stored on the layer.
        orFail( outShape shouldEqual this.outShapes.first().elements )
        { "" }
        // An axis counts as sliced only when its length changes, so a full-range slice on an axis
        // is not counted.
        return inShape.first().elements.zip(outShape).map { (inS, outS) -> inS != outS }
    }

    private fun UniLayerStrideSlice.slicesMoreThan1Dim(): Boolean {
        return this.slicedAxes().count { it } > 1
    }
}
