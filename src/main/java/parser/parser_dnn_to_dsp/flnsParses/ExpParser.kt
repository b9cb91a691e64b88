/*
 * Turns a node made of exactly one EXP layer into an Exp-type FlnInfoLogic. checkFln only tests
 * the layer kind. exec stores the model and node, keeps the EXP message in layer, and then calls
 * the setInputs and setOutputs from FlnParser, which run only after those fields are set.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnExpPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class ExpParser : FlnParser {
    val flnType: FlnType = FlnType.Exp

    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnExpPb.DnnExp? = null
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.EXP.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.exp
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }
}
