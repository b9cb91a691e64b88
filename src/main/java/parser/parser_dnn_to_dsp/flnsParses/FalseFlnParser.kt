/*
 * Recognises nodes that need no computation and maps each of them to a NULL-type FlnInfoLogic;
 * exec ignores the model and node it is given.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class FalseFlnParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // Branches are tried in order and the first match decides. A node starting with a
        // QVARIABLE or CONST layer always qualifies, and one starting with OUTPUT qualifies only
        // when that output's ordinal is negative. Any other node qualifies only when the kind of
        // its first layer is "devnull".
        return when {

            FlnInfoLogic.checkFlnStartWithLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.QVARIABLE.toString()) -> {
                true
            }
            FlnInfoLogic.checkFlnStartWithLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONST.toString()) -> {
                true
            }
            FlnInfoLogic.checkFlnStartWithLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.OUTPUT.toString()) -> {
               flnNode.layerNodes[0].dnnNode.output.ordinal < 0
            }
            else -> {
                flnNode.getLayerKind(0) == "devnull"
            }
        }
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        return FlnInfoLogic(FlnType.NULL)
    }
}
