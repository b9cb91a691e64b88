/*
 * Converts a graph node that is a single model OUTPUT layer into an FlnInfoLogic of type Output.
 * checkFln accepts the node only when it is of that type and its output ordinal is not negative.
 * exec stores the model, node and output layer and then wires the input. The output is set to the
 * very descriptor read as the input, so nothing is computed.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnOutputPb

import const_names.flns.OutputNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

/**
 * Parser for Output layer
 * Simple parse for model output function
 * the output is the layer input passed through unchanged
 */
class OutputParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    private var layer: DnnOutputPb.DnnOutput? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isOutput = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.OUTPUT.toString()
        )
        // Both conditions must hold, so an output layer with a negative ordinal, for example -1,
        // is rejected.
        return isOutput && flnNode.layerNodes[0].dnnNode.output.ordinal >= 0
    }

    override fun exec(
        flnModel: DnnConvModel,
        flnNode: FlnNode,
    ): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        // setInput reads this.layer with !!, so it must be assigned before setInput runs.
        this.layer = flnNode.layerNodes[0].dnnNode.output
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Output)
        this.setInput(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }

    private fun setInput(flnInfoLogicPtr: FlnInfoLogic) {
        // Asks for input index 0 of the layer, located by the output layer's name.
        flnInfoLogicPtr.setInput(
            OutputNames.inputName,
            FlnParser.getLayerInput(this.flnModel, flnNode, this.layer!!.name, 0)
        )
        // The output is read back from the input just stored, so it names the same tensor
        // descriptor as the input.
        flnInfoLogicPtr.setOutput(
            OutputNames.outputName,
            flnInfoLogicPtr.getInput(OutputNames.inputName)
        )
    }
}
