/*
 * Handles a ReluX node by reusing the ReLU parser and adding an upper threshold. checkFln stores
 * the layer's x value in xVal, and setParams later adds it after the parent's params, so checkFln
 * must run on the same node before setParams.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode
import altair.flnLayer.model.pb.graph.DnnReluXPb.DnnReluX

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class ReluXParser : ReluParser(), FlnParser{
    private var reluXLayer: DnnReluX? = null
    var xVal: Double = 0.0

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isReluX = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNode.NodeCase.RELUX.toString()
        )
        reluXLayer = flnNode.layerNodes[0].dnnNode.reluX
        xVal = reluXLayer!!.x

        return isReluX
    }

    /**
     * Keeps the ReLU function name while tagging the node with its own ReluX type.
     */
    override val funcName: String = "Relu"
    override val flnType: FlnType = FlnType.ReluX
    override  fun setParams(flnInfoLogic: FlnInfoLogic) {
        super.setParams(flnInfoLogic)
        flnInfoLogic.setParam("reluThHighName", xVal)
    }
}
