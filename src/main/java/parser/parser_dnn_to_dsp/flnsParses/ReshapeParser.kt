/*
 * Turns a single Reshape layer into a Reshape FLN unless CopyTypes counts it as a copy. exec first
 * stores the model and node, then reads the layer and builds a ScratchHandle, and only then fills
 * inputs and outputs. That order matters because setOutputs reads the stored layer and scratch
 * handle, so it cannot be called before exec.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode
import altair.flnLayer.model.pb.graph.DnnReshapePb.DnnReshape

import const_names.DefaultInOutTensorsNames

import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.CopyTypes
import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

class ReshapeParser: FlnParser{
    override var flnModel: DnnConvModel? = null
    override var flnNode   : FlnNode? = null
    private var layer: DnnReshape? = null
    private var scratchHandle: ScratchHandle? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isReshape = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNode.NodeCase.RESHAPE.toString()
        )
        // A reshape that counts as a copy is refused here, so only non-copy reshapes reach exec.
        if (isReshape)
            return !CopyTypes.isReshapeCopy(flnModel, flnNode)

        return false
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        val scratchPortIdx = 1

        // Set inner layer
        layer = flnNode.layerNodes[0].dnnNode.reshape
        // A scratch handle is always built here on port 1, while the output is read from port 0.
        scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)
        // Set FLN info
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Reshape)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val name = layer!!.name
        val ofmapDesc: TensorDescFlp = FlnParser.getLayerOutput(flnModel, flnNode, name, 0)
        flnInfoLogicPtr.setOutput(DefaultInOutTensorsNames.outputName, ofmapDesc)
        // The scratch is attached after the output and keyed by the same layer name.
        scratchHandle!!.setScratch(flnInfoLogicPtr, name)
    }
}
