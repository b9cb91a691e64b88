/*
 * Folds a zero-valued pad layer into the convolution that consumes it by adding the pad amounts to
 * the conv's own padding and dropping the pad node. matchAndGenerateInsert looks only at the
 * producer of a conv's input 0 and requires it to be a zero pad with no C-axis padding and a
 * single outgoing edge. generateReplacement then swaps the pad and the conv for one conv copy. CHW
 * pad lists are first reordered to HWC, so indices 0 and 1 always mean H and W.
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
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerPad
import uni_extensions.layers.UniLayerPadExtension.isZeroPad

 class ConvPadJoinerKReplacer(graph: NnGraph): NnReplacer(graph){
    /**
     * 在当前节点为Conv2D， 前一个节点为零值padLayer的情况下，
     * 判别其是否是可替换的结构，此处替换内容为： PadLayer + Conv2D -> Conv2D
     *
     * @param node
     * @return Insert<UniLayer, NnEdge, NnGraph>?
     */
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return if (node !is UniLayerConv2D){
            null
        }else{
            // Only the producer of input 0 is examined.
            val prePad = graph.inEdges(node).first().startpoint.node
            // Conv padding fills with zeros, so only a zero pad can be absorbed, and the conv only
            // has H and W padding fields, so any C-axis padding blocks the merge.
            if (prePad is UniLayerPad && isPreNodeZeroPad(prePad = prePad) && isCAxisPadSizeZero(node, prePad) && isOneOutputFromPad(prePad)){
                generateReplacement(node, prePad = prePad)
            }else{
                null
            }
        }
    }

    private fun generateReplacement(curConv2D: UniLayerConv2D, prePad: UniLayerPad): Insert<UniLayer, NnEdge, NnGraph>{
        val dataFormat = curConv2D.dataFormat
        val padList = when(dataFormat){
            DataFormat.HWC -> prePad.padList
            DataFormat.CHW -> padListChwToHwc(prePad.padList)
        }

        // Example: a pad of (1, 2) on H and a conv with pHBefore = 0 and pHAfter = 1 give pHBefore
        // = 1 and pHAfter = 3.
        val newPHBefore = padList[0].first + curConv2D.pHBefore
        val newPHAfter = padList[0].second + curConv2D.pHAfter
        val newPWBefore = padList[1].first + curConv2D.pWBefore
        val newPWAfter = padList[1].second + curConv2D.pWAfter
        val newConv2D = curConv2D.copy(
            pHBefore = newPHBefore,
            pHAfter = newPHAfter,
            pWBefore = newPWBefore,
            pWAfter = newPWAfter,
        )
        val nodes = listOf(newConv2D)
        val innerEdges = listOf<NnEdge>()
        val before = listOf(EdgeEndpoint(newConv2D, 0), EdgeEndpoint(newConv2D, 1), EdgeEndpoint(newConv2D, 2))
        val innerGraph = InsertedGraph(
            nodes,
            innerEdges,
            before,
            listOf(EdgeStartpoint(newConv2D, 0)),
        )
        // Both the pad and the conv are removed, and the pad's input edge then lands on the new
        // conv's port 0, which is why the pad may have only one consumer.
        val toBeReplaced = SubGraph(listOf(prePad, curConv2D), graph)
        return Insert(toBeReplaced, innerGraph)
    }
    /**
     * 判断padLayer是否为零值填充
     *
     * @param prePad
     * @return Boolean
     */
    private fun isPreNodeZeroPad(prePad: UniLayerPad): Boolean {
        return prePad.isZeroPad()
    }
    /**
     * 检查prePad在C轴上的pad数值为0
     *
     * @param curConv2D UniLayerConv2D
     * @param prePad UniLayerPad
     * @return Boolean
     */
    private fun isCAxisPadSizeZero(curConv2D: UniLayerConv2D, prePad: UniLayerPad): Boolean {
        val dataFormat = curConv2D.dataFormat
        return when(dataFormat){
            DataFormat.HWC -> prePad.padList[2].first == 0 && prePad.padList[2].second == 0
            DataFormat.CHW -> prePad.padList[0].first == 0 && prePad.padList[0].second == 0
        }
    }
    /**
     * 检查prePad是否只有一个输出
     *
     * @param prePad UniLayerPad
     * @return Boolean
     */
    private fun isOneOutputFromPad(prePad: UniLayerPad): Boolean {
        return graph.outEdges(prePad).size == 1
    }

    private fun padListChwToHwc(padList: List<Pair<Int, Int>>): List<Pair<Int, Int>>{
        return if (padList.size == 3){
            // Pairs in [C, H, W] order become [H, W, C]; a list of any other length throws.
            listOf(padList[1], padList[2], padList[0])
        }else{
            throw IllegalArgumentException("[ConvPadJoinerKReplacer] padList size must be 3.")
        }
    }

}
