/*
 * Converts a single Resize layer into a Resize FLN with its output, optional scratch and size
 * params. exec stores the model and node, reads the layer and the output count, then calls
 * setInputs, setOutputs and setParams in that order. The last two read layer, and setOutputs also
 * reads nofOutputs, so exec must set these fields first.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode
import altair.flnLayer.model.pb.graph.DnnResizePb.DnnResize

import const_names.flns.ResizeNames

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

class ResizeParser: FlnParser{
    override var flnModel: DnnConvModel? = null
    override var flnNode   : FlnNode? = null
    var layer: DnnResize? = null
    private var scratchHandle: ScratchHandle? = null
    private var nofOutputs = 1
    val flnType = FlnType.Resize

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNode.NodeCase.RESIZE.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        layer = flnNode.layerNodes[0].dnnNode.resize
        nofOutputs = flnNode.outputTensorsMap.size
        val scratchPortIdx = 1

        // A scratch handle on port 1 exists only when the node has more than one output. With
        // exactly one output, scratchHandle stays null and setOutputs skips the scratch.
        if (nofOutputs > 1) {
            scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)
        }

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val outputPortIdx = 0
        val name = layer!!.name
        val ofmapDesc: TensorDescFlp = FlnParser.getLayerOutput(flnModel, flnNode, name, outputPortIdx)
        flnInfoLogicPtr.setOutput(ResizeNames.outputName, ofmapDesc)
        if (nofOutputs > 1) {
            scratchHandle!!.setScratch(flnInfoLogicPtr, name)
        }
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // newSizeList is read as height at index 0 and width at index 1, so it must hold at least
        // two entries.
        flnInfoLogicPtr.setParam("newH", Param(layer!!.newSizeList[0]))
        flnInfoLogicPtr.setParam("newW", Param(layer!!.newSizeList[1]))
        // Half-pixel centering is always set to true, whatever the layer holds.
        flnInfoLogicPtr.setParam("halfPixelCenter", Param(true))
        // A methodValue of 1 sets modeNearest to true; any other value sets it to false.
        flnInfoLogicPtr.setParam("modeNearest", layer!!.methodValue == 1)
    }
}
