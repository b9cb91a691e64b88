package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnPreluPb

import const_names.flns.PReluNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger

/**
 * Parser for PRelu FLN
 * this class extend ReluParser
 *
 */
class PReluParser : ReluParser(), FlnParser {

    // need extended layer which init in checkFln
    private var preluLayer: DnnPreluPb.DnnPrelu? = null

    var addVal:Double = 0.0

    override val funcName = "Prelu"
    override val flnType = FlnType.Prelu

    /**
     * addVal is captured here and read later by setParams, so checkFln must run on the same node
     * before exec.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isPRelu = FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.PRELU.toString())
        this.preluLayer = flnNode.layerNodes[0].dnnNode.prelu
        addVal = preluLayer!!.addValue
        return isPRelu
    }
    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        // for Prelu one input is the const alpha tensor, the other is the ifmap
        try {

            // The alpha and ifmap inputs may come in either order. constFlag decides which is
            // which: index 0 is tried as the const and index 1 as the ifmap, and each swaps if its
            // flag says otherwise.
            var constDesc = this.flnModel!!.getFlnIdxInputTensorDescFlp(this.flnNode!!, 0)
            if (!constDesc.constFlag) {
                // if first tensor not const, than second is
                constDesc =  this.flnModel!!.getFlnIdxInputTensorDescFlp(this.flnNode!!, 1)
            }
            var ifmapDesc = this.flnModel!!.getFlnIdxInputTensorDescFlp(this.flnNode!!, 1)
            if (ifmapDesc.constFlag) {
                // if last tensor is const -> change
                ifmapDesc = this.flnModel!!.getFlnIdxInputTensorDescFlp(this.flnNode!!, 0)
            }
            val tensor = this.flnModel!!.readTensorId(constDesc.tensorId)
            flnInfoLogicPtr.setConst("alphaName", tensor)
            flnInfoLogicPtr.setInput(PReluNames.inputName, ifmapDesc)
        } catch (t: RuntimeException) {
            Logger.debug(t.message)
            throw t
        }
    }

    override fun setParams(flnInfoLogic: FlnInfoLogic) {
        // The base Relu params are set first, then addValueName is added from addVal.
        super.setParams(flnInfoLogic)
        flnInfoLogic.setParam("addValueName", this.addVal)
    }

}
