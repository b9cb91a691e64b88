/*
 * Rewrites a 1x1 convolution whose H or W stride exceeds 1 into a strided slice that feeds a
 * stride-1, unpadded copy of the conv, with a pad layer in front when the original conv had
 * padding. matchAndGenerateInsert filters conv nodes through canBeReplaced and pairs the matched
 * subgraph with the chain that generateReplacement builds. The pad layer is always built, because
 * its computed output shape sizes the slice, but it joins the graph only when padding exists.
 */
package replacers

import branoBex.DataFormatRules
import branoBex.calcOutShape
import branoBex.hasPadding
import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import layers.padding
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerPad
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni_extensions.layers.getInDtypes
import uni_extensions.layers.getInShapes

/** Generates (Pad->)Slice->conv1x1 with stride 1 for conv1x1 with SH or SW > 1. */
class Conv2dStrideKReplacer(graph: NnGraph) : NnReplacer(graph) {

    /**
     * A 1x1 kernel reads exactly one input pixel for each output pixel, so the striding can move
     * into a slice ahead of the conv; larger kernels are not matched.
     */
    private fun canBeReplaced(node: UniLayerConv2D): Boolean {
        return node.kH == 1 && node.kW == 1 && (node.sH > 1 || node.sW > 1)
    }

    private fun generateReplacement(node: UniLayerConv2D): InsertedGraph<UniLayer, NnEdge> {
        val conv = node
        val inDT = node.getInDtypes(graph).first()
        val dataFormat = conv.dataFormat
        val isChw = dataFormat == DataFormat.CHW
        // The pad layer takes the conv's own padding, so the slice sees the same extents that the
        // strided conv would have seen.
        val paddingExists = node.hasPadding()
        val pad1 = Pair(node.padding.p10, node.padding.p11)
        val pad0 = Pair(node.padding.p00, node.padding.p01)
        val pad2 = Pair(0, 0)
        // The C axis is never padded. The H pair (p0x) goes on the H axis and the W pair (p1x) on
        // the W axis, in either layout.
        val padList = if (isChw) {
            listOf(pad2, pad0, pad1)
        } else {
            listOf(pad0, pad1, pad2)
        }
        val padLayer = UniLayerPad(
            conv.name + "_isp",
            padList,
            0.0f,
            outDtypes = listOf(inDT),
        )
        val padOutShape = padLayer
            .calcOutShape(node.getInShapes(graph)).first().elements

        // Begins of 0 and ends equal to the padded extents span the whole tensor, so only the
        // strides drop elements.
        val begins = padOutShape.map { 0 }
        val ends = padOutShape
        // Unit strides everywhere except on the H and W axes, which take the conv strides
        val strides = padOutShape.map { 1 }.toMutableList().apply {
            // Example: for a padded shape [5, 5, 8] where hIdx and wIdx give 0 and 1, sH = sW = 2
            // yields strides [2, 2, 1].
            this[DataFormatRules.hIdx(dataFormat)] = conv.sH
            this[DataFormatRules.wIdx(dataFormat)] = conv.sW
        }.toList()
        val slice = UniLayerStrideSlice(
            conv.name + "_is",
            begins,
            ends,
            strides,
            0,
            0,
            0,
            0,
            0,
            outDtypes = listOf(inDT),
        )
        // Striding and padding now happen upstream, so the new conv uses stride 1 and no padding
        // while keeping the original name, weights layout and output shapes.
        val newConv = UniLayerConv2D(
            name = conv.name,
            kH = conv.kH,
            kW = conv.kW,
            group = conv.group,
            sH = 1,
            sW = 1,
            pHBefore = 0,
            pHAfter = 0,
            pWBefore = 0,
            pWAfter = 0,
            rate0 = conv.rate0,
            rate1 = conv.rate1,
            dataFormat = conv.dataFormat,
            weightsLayout = conv.weightsLayout,
            outShapes = conv.outShapes,
            outDtypes = conv.outDtypes,
            history = conv.history,
            extendedAttr = conv.extendedAttr,
        )
        val nodes = if (paddingExists) {
            listOf(padLayer, slice, newConv)
        } else {
            listOf(slice, newConv)
        }
        val innerEdges = if (paddingExists) {
            listOf(
                NnEdge(padLayer, 0, slice, 0),
                NnEdge(slice, 0, newConv, 0),
            )
        } else {
            listOf(
                NnEdge(slice, 0, newConv, 0),
            )
        }
        // Incoming edges for inputs 0, 1 and 2 are rerouted: the data input goes to the head of
        // the chain, and the other two go straight to the new conv's ports 1 and 2.
        val before = if (paddingExists) {
            listOf(EdgeEndpoint(padLayer, 0), EdgeEndpoint(newConv, 1), EdgeEndpoint(newConv, 2))
        } else {
            listOf(EdgeEndpoint(slice, 0), EdgeEndpoint(newConv, 1), EdgeEndpoint(newConv, 2))
        }
        return InsertedGraph(
            nodes,
            innerEdges,
            before,
            listOf(EdgeStartpoint(newConv, 0)),
        )
    }

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return if (node !is UniLayerConv2D || !canBeReplaced(node)) {
            null
        } else {
            Insert(makeSubGraph(node), generateReplacement(node))
        }
    }
}
