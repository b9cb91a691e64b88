/*
 * Claims a fln only when it is a single TRANSFORM layer that isTransformPad also accepts, and
 * overrides setParams to record pad sizes, taking its other members from TransformParser.
 * setParams reads both the input and output descriptors, so both must be registered before it
 * runs.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.TransformPadNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class TransformPadParser : TransformParser(), FlnParser {
    override val flnType: FlnType = FlnType.TransformPad

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.TRANSFORM.toString()) &&
                isTransformPad(flnModel, flnNode)
    }
    override fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // The pre and post pads of the input and output descriptors are copied into four params as
        // they are, with no arithmetic.
        val prePadIfmap = flnInfoLogicPtr.getInput(TransformPadNames.inputName)!!.prePad
        val prePadOfmap = flnInfoLogicPtr.getOutput(TransformPadNames.outputName)!!.prePad
        val postPadIfmap = flnInfoLogicPtr.getInput(TransformPadNames.inputName)!!.postPad
        val postPadOfmap = flnInfoLogicPtr.getOutput(TransformPadNames.outputName)!!.postPad
        flnInfoLogicPtr.setParam("prePadIfmap", prePadIfmap)
        flnInfoLogicPtr.setParam("prePadOfmap", prePadOfmap)
        flnInfoLogicPtr.setParam("postPadIfmap", postPadIfmap)
        flnInfoLogicPtr.setParam("postPadOfmap", postPadOfmap)
    }
}
