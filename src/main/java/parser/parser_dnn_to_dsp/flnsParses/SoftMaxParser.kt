/*
 * Turns a fln made of one softmax layer into an FlnInfoLogic for the DSP side. checkFln accepts
 * only that shape, and exec stores the model and node in fields, then fills inputs, outputs and
 * params in that order. The setters read those fields with !!, so they only work after exec has
 * set them. setParams also reads back the input tensor, so it must run after setInputs has
 * registered it.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnSoftmaxPb

import const_names.DefaultInOutTensorsNames
import const_names.flns.SoftMaxNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger

class SoftMaxParser : FlnParser {
    val flnType: FlnType = FlnType.SoftMax
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // True only when the fln holds a single layer whose node case is SOFTMAX, so exec may take
        // layerNodes[0] as the softmax.
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.SOFTMAX.toString())
    }

    var layer: DnnSoftmaxPb.DnnSoftmax? = null

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.softmax
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }

    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ifmapPortIdx = 0
        // A failed input lookup is logged at debug level and thrown on, so no fln is built without
        // an input.
        try {
            val ifmapDesc = FlnParser.getLayerInput(flnModel!!, flnNode!!, layer!!.name, ifmapPortIdx)
            flnInfoLogicPtr.setInput(SoftMaxNames.inputName, ifmapDesc)
        } catch (ex: RuntimeException) {
            Logger.debug(ex.message)
            throw ex
        }
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ofmapPortIdx = 0
        val ofmapDesc = FlnParser.getLayerOutput(flnModel!!, flnNode!!, layer!!.name, ofmapPortIdx)
        flnInfoLogicPtr.setOutput(SoftMaxNames.outputName, ofmapDesc)
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // chIndex is the last dimension of the input shape; a rank-4 input gives 4 - 1 = 3.
        val chIndex = flnInfoLogicPtr.getInput(DefaultInOutTensorsNames.inputName)!!.shape.size - 1
        flnInfoLogicPtr.setParam("chIndex", chIndex)
    }
}
