/*
 * Converts a node holding one concat layer into an FlnInfoLogic of type Concat. exec records the
 * model, node and layer. Then setInputs registers every input tensor under an indexed name,
 * setOutputs adds the outputs, and setParams stores the concat dimension and the input count.
 * setInputs and setParams count inputs from the same model list, so the count parameter matches
 * the number of inputs registered.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnConcatPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.ConcatNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger

class ConcatParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layer: DnnConcatPb.DnnConcat? = null
    val flnType: FlnType = FlnType.Concat

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONCAT.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel   = flnModel
        this.flnNode    = flnNode
        this.layer      = flnNode.layerNodes[0].dnnNode.concat

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val nofInputs = flnModel!!.getFlnInputsTensorDescFlpList(flnNode!!).size
        flnInfoLogicPtr.setParam("dimIdx"       , layer!!.dim)
        flnInfoLogicPtr.setParam("nofInputs"    , nofInputs)
    }

    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        try {
            val nofInputs = flnModel!!.getFlnInputsTensorDescFlpList(flnNode!!).size
            // Each port index becomes part of the name: with three inputs they are registered as
            // inputName followed by 0, 1 and 2.
            for (i in 0 until nofInputs) {
                val ifmapDesc = FlnParser.getLayerInput(flnModel, flnNode, layer!!.name, i)
                flnInfoLogicPtr.setInput(ConcatNames.inputName + i, ifmapDesc)
            }
        } catch (t: RuntimeException) {
            Logger.debug(t.message)
            throw t
        }
    }
}
