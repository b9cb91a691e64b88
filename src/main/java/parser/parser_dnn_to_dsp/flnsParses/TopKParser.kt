/*
 * Maps a fln made of a single TopK layer onto an FlnInfoLogic, filling inputs, outputs and params
 * after exec stores the model, node and layer. setParams reads the registered input back, so it
 * has to run after setInputs.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnTopKPb

import const_names.flns.TopKNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class TopKParser : FlnParser {
    val flnType: FlnType = FlnType.TopK
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.TOPK.toString())
    }

    var layer: DnnTopKPb.DnnTopK? = null

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.topk
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        // Only output port 1 is taken and registered as the fln's output; port 0 is not registered
        // here.
        val ofmapPortIdx = 1
        val ofmapDesc = FlnParser.getLayerOutput(flnModel, flnNode, layer!!.name, ofmapPortIdx)
        flnInfoLogicPtr.setOutput(TopKNames.outputName, ofmapDesc)
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // The axis is the input's last dimension, so a rank-3 shape gives 3 - 1 = 2, while kSize
        // copies k from the layer.
        val axis = flnInfoLogicPtr.getInput(TopKNames.inputName)!!.shape.size - 1
        flnInfoLogicPtr.setParam(TopKNames.axisName, axis)
        flnInfoLogicPtr.setParam("kSize", layer!!.k)
    }
}
