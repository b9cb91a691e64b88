/*
 * Builds an FlnInfoLogic of type Cast for a node holding one cast layer that is not treated as a
 * copy. exec stores the model, node and layer, then registers the input or constant, the outputs
 * and two threshold params. setParams reads the input descriptor that setInputOrConst has already
 * registered, so it must run after that call.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnCastPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.CastNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.CopyTypes
import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

open class CastParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layer: DnnCastPb.DnnCast? = null
    val flnType: FlnType = FlnType.Cast

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // A single-layer cast node is accepted only when CopyTypes does not classify it as a cast
        // copy; any other node is rejected.
        return if (FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CAST.toString())) !CopyTypes.isCastCopy(flnModel, flnNode) else false
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel   = flnModel
        this.flnNode    = flnNode
        this.layer      = flnNode.layerNodes[0].dnnNode.cast

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputOrConst(flnInfoLogicPtr, layer!!.name)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val ifmapDesc = flnInfoLogicPtr.getConstOrInputDesc(CastNames.inputName)
        val maxMl     = ifmapDesc!!.getMaxMl()
        val unsigned  = ifmapDesc.getUnsigned()
        // Signed inputs get a symmetric range around zero
        val thL       = when(unsigned) {
            true  -> 0.0
            false -> -1 * maxMl
        }
        flnInfoLogicPtr.setParam("castThLowName"  , thL)
        flnInfoLogicPtr.setParam("castThHighName" , maxMl)
    }
}
