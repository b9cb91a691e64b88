/*
 * Converts a single placeholder layer node into an FlnInfoLogic of type Placeholder, and its input
 * descriptor comes from the layer's own output. exec must store the model and node before anything
 * else, because setInputs reads them from these fields. Outputs are then set before inputs.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnPlaceholderPb

import const_names.flns.PlaceHolderNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

@Suppress("EnumEntryName", "LocalVariableName")
class PlaceHolderParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnPlaceholderPb.DnnPlaceholder? = null


    /**
     * Matches only nodes that are a single PLACEHOLDER layer.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.PLACEHOLDER.toString()
        )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        layer = flnNode.layerNodes[0].dnnNode.placeholder

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Placeholder)

        setOutputs(flnInfoLogicPtr)
        setInputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
            // Uses the two-argument getLayerOutput. The !! throws a NullPointerException if that
            // call yields no descriptor.
            val ofmapDesc =
                FlnParser.getLayerOutput(
                    flnModel,
                    flnNode
                )!!

            // Registers that descriptor as the one input, under PlaceHolderNames.inputName.
            flnInfoLogicPtr.setInput(PlaceHolderNames.inputName, ofmapDesc)
    }
}
