/*
 * Converts a single RELU layer into an FlnInfoLogic whose only param is funcName. The class is
 * open, so subclasses can override funcName and flnType and reuse the same exec flow. That flow
 * stores the model and node, then sets inputs, outputs and params in that order.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

open class ReluParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    protected open val funcName: String = "Relu"
    protected open val flnType: FlnType = FlnType.Relu

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.RELU.toString()
        )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    /**
     * Writes the possibly overridden funcName, so a subclass changes the emitted name just by
     * overriding that property.
     */
    protected open fun setParams(flnInfoLogic: FlnInfoLogic) {
        flnInfoLogic.setParam("funcName", funcName)
    }
}
