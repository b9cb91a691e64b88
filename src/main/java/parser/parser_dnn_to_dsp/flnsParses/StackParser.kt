/*
 * Builds an FlnInfoLogic for a fln whose single layer is a stack, joining a variable number of
 * input tensors. exec stores the model and node, then calls setInputs, setOutputs and setParams in
 * turn. setInputs and setParams both ask the model for the fln's input list, so the count they use
 * agrees.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnStackPb

import const_names.flns.StackNames

import dsp.common.TestOptions
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class StackParser : FlnParser {
    val flnType: FlnType = FlnType.Stack
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.STACK.toString())
    }

    var layer: DnnStackPb.DnnStack? = null

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.stack
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        this.setInputs(flnInfoLogicPtr)
        this.setOutputs(flnInfoLogicPtr)
        this.setParams(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val nofIfms: Int = flnModel!!.getFlnInputsTensorDescFlpList(flnNode!!).size
        // The stack layer's axis is passed through unchanged as dimIdx.
        val dimIdx: Int = layer!!.axis
        flnInfoLogicPtr.setParam("dimIdx", dimIdx)
        flnInfoLogicPtr.setParam("nofInputs", nofIfms)
    }

    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        try {
            val nofIfms = flnModel!!.getFlnInputsTensorDescFlpList(flnNode!!).size
            // Each port i is registered under the input name with i appended, so three inputs
            // become names ending in 0, 1 and 2; an empty list registers none.
            for (i in 0 until nofIfms) {
                val ifmapDesc = FlnParser.getLayerInput(flnModel, flnNode, layer!!.name, i)
                flnInfoLogicPtr.setInput("${StackNames.inputName}$i", ifmapDesc)
            }
        } catch (ex: RuntimeException) {
            TestOptions.getInstance().logger.debug(ex.message)
            throw ex
        }
    }
}
