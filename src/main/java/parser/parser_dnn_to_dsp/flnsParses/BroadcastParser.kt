/*
 * Turns a graph node made of a single broadcast-to layer into an FlnInfoLogic of type Broadcast.
 * checkFln decides whether this parser applies. exec then stores the model and node in the fields,
 * reads the layer, and registers its input or constant and its outputs. No parameters are set.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnBroadcastToPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class BroadcastParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode?       = null
    /**
     * Null until exec runs, then filled from the node's first layer; the `layer!!` in exec relies
     * on that assignment.
     */
    var layer: DnnBroadcastToPb.DnnBroadcastTo? = null

    override fun checkFln(
            flnModel: DnnConvModel,
            flnNode: FlnNode
    ): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.BROADCAST_TO.toString())
    }

    override fun exec(
            flnModel: DnnConvModel,
            flnNode: FlnNode
    ): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.broadcastTo

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Broadcast)
        setInputOrConst(flnInfoLogicPtr, layer!!.name)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }
}
