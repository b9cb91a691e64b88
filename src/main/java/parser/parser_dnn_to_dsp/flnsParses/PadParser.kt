/*
 * Translates a graph node holding a single pad layer into an FlnInfoLogic of type Pad. exec stores
 * the model and node on the instance, caches the pad layer and builds a ScratchHandle on port 1,
 * then fills inputs, outputs and params in that order. setOutputs and setParams read the node and
 * handle that exec left, so exec must run before either of them.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnPadPb

import const_names.flns.PadNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import java.util.ArrayList

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

@Suppress("EnumEntryName", "LocalVariableName")
class PadParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnPadPb.DnnPad? = null


    /**
     * Accepts the node only when it is a single layer of the PAD case.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.PAD.toString()
        )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        // Port index 1 goes to the ScratchHandle, which setOutputs later uses to attach scratch
        // data under the layer's name.
        val scratchPortIdx = 1
        layer = flnNode.layerNodes[0].dnnNode.pad
        scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        // Reads the layer from the node again rather than from the field, and the !! throws if no
        // node has been stored yet. Output index 0 selects the layer's first output.
        val layer: DnnPadPb.DnnPad = flnNode!!.layerNodes[0].dnnNode.pad
        val outIdx = 0
        val ofmapDesc =
            FlnParser.getLayerOutput(
                flnModel,
                flnNode,
                layer.name,
                outIdx
            )

        flnInfoLogicPtr.setOutput(PadNames.outputName, ofmapDesc)
        // Needs the scratchHandle that exec builds, so calling this outside exec throws a
        // NullPointerException.
        scratchHandle!!.setScratch(flnInfoLogicPtr, layer.name)
    }

    private fun setParams(flnInfoLogic: FlnInfoLogic) {
        layer = flnNode!!.layerNodes[0].dnnNode.pad

        // padBefore values go under the key prePadAfter, and padAfter values go under
        // postPadAfter.
        flnInfoLogic.setParam("prePadAfter", padBefore)
        flnInfoLogic.setParam("postPadAfter", padAfter)
        flnInfoLogic.setParam("padValue", layer!!.constantValues)
    }

    // Pad amounts are stored as interleaved (before, after) pairs
    @get:Throws(RuntimeException::class)
    val padBefore: List<Int>
        get() {
            // Even indices of shape.intData are the before amounts, so intData [1,2,3,4] yields
            // [1,3]. Empty data gives an empty list, and an odd count such as 5 entries gives
            // three values here but two in padAfter.
            val padCnt = layer!!.shape.intDataCount
            val reList: MutableList<Int> = ArrayList()
            var i = 0
            while (i < padCnt) {
                reList.add(layer!!.shape.getIntData(i))
                i += 2
            }
            return reList
        }

    @get:Throws(RuntimeException::class)
    val padAfter: List<Int>
        get() {
            // Odd indices are the after amounts, so intData [1,2,3,4] yields [2,4]. Both getters
            // need layer to be set by exec or setParams, or the !! throws.
            val padCnt = layer!!.shape.intDataCount
            val reList: MutableList<Int> = ArrayList()
            var i = 1
            while (i < padCnt) {
                reList.add(layer!!.shape.getIntData(i))
                i += 2
            }
            return reList
        }

    /**
     * Null until exec builds it for the current node.
     */
    private var scratchHandle: ScratchHandle? = null
    val flnType: FlnType = FlnType.Pad
}
