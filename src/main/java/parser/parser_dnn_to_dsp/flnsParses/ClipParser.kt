/*
 * Builds an FlnInfoLogic for a node holding one clip layer, using the cast threshold keys to carry
 * the clip bounds. exec stores the model, node and layer first, because setParams reads layer,
 * then registers the input or constant, the outputs and the bounds.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnClipPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

open class ClipParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layer: DnnClipPb.DnnClip? = null
    val flnType: FlnType = FlnType.Cast

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CLIP.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel   = flnModel
        this.flnNode    = flnNode
        this.layer      = flnNode.layerNodes[0].dnnNode.clip

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputOrConst(flnInfoLogicPtr, layer!!.name)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // The low and high thresholds come straight from the layer's minValue and maxValue,
        // wrapped in Param, whereas the cast parser derives them from the input descriptor.
        flnInfoLogicPtr.setParam("castThLowName"  , Param(layer!!.minValue))
        flnInfoLogicPtr.setParam("castThHighName" , Param(layer!!.maxValue))
    }
}
