/*
 * Adjusts the output type of a float-typed convolution that feeds a PRelu: the conv's output
 * becomes signed 16-bit, with an ml derived from the PRelu's alpha and output range. Matching
 * starts from the PRelu and inspects the producer of its first input. Only the conv node is
 * replaced, by a copy with new output dtypes, and the PRelu stays in place.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import kgraph.replacer.SubGraph
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.copy.copy
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerPRelu
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.minMaxList
import uni_extensions.common.withMl
import uni_extensions.common.withNBits
import uni_extensions.common.withSignedness

/**
 * 检查当前的Node是否为PRelu以及前一个Node是不是输出为Dfloat的Conv2D，
 * 将匹配Conv2D的输出类型调整为16 bits有符号，并根据PRelu的alpha重新计算ml
 *
 */
class ConvPreluMlKReplacer(graph: NnGraph): NnReplacer(graph){

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return if (node !is UniLayerPRelu) {
            null
        }else{
            val preNode = graph.inEdges(node).first().startpoint.node
            if (preNode is UniLayerConv2D && preNode.outDtypes.first() is Dfloat) {
                generateReplacementConv(preNode, node)
            }else{
                null
            }
        }
    }

    private fun generateReplacementConv(conv: UniLayerConv2D, prelu: UniLayerPRelu): Insert<UniLayer, NnEdge, NnGraph>{
        val newOutDType = calcNewOutDType(prelu, conv)
        val newConv = conv.copy(outDtypes = newOutDType)
        return createNnInsert(newConv, conv)
    }

    private fun calcNewOutDType(prelu: UniLayerPRelu, conv: UniLayer): List<Dtype>{
        // Do Pow2 calculation on alpha for slope.
        val alphaNode = graph.inEdges(prelu).last().startpoint.node as UniLayerConst
        val alpha = alphaNode.floatData.first().toFloat()
        val alphaPow2 = if (alpha != 0f){
            // Example: alpha = 0.1 gives log2(10) ≈ 3.32, which ceils to 4 for a factor of 16;
            // alpha = 3 gives ceil(-1.58) = -1, which yields 0.5, truncates to 0 and is then
            // lifted to 1.
            2.0.pow(ceil(ln(1.0 / alpha) / ln(2.0))).toInt()
        }else{
            64
        }
        // 将MulFactor限制在[1, 64]之间
        val mulFactor = 1.coerceAtLeast(alphaPow2).coerceAtMost(64)
        // 以PRelu输出的最大值乘以MulFactor作为新的ml
        val newMl =
            prelu.outDtypes.first().minMaxList().first().max * mulFactor
        // Every conv output dtype gets the same signedness, the same width and the same
        // single-element ml list.
        return conv.outDtypes.map { it.withSignedness(QtypeSignedness.QtypeSigned).withNBits(16).withMl(listOf(newMl)) }
    }

    private fun createNnInsert(newConv: UniLayer, conv: UniLayer): Insert<UniLayer, NnEdge, NnGraph>{
        val nodes = listOf(newConv)
        val innerEdges = listOf<NnEdge>()
        // Inputs 0, 1 and 2 of the old conv reconnect to the same ports of the copy.
        val before = listOf(EdgeEndpoint(newConv, 0), EdgeEndpoint(newConv, 1), EdgeEndpoint(newConv, 2))
        val innerGraph = InsertedGraph(
            nodes,
            innerEdges,
            before,
            listOf(EdgeStartpoint(newConv, 0)),
        )
        val toBeReplaced = SubGraph(listOf(conv), graph)
        return Insert(toBeReplaced, innerGraph)
    }

}
