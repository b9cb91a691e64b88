/*
 * Maps a node made of one batch-norm layer to an FlnInfoLogic of type BatchNorm. exec stores the
 * model and node in the shared fields first, because setInputs reads them with !!. It then records
 * the data input, the gamma and beta constants, and the outputs.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.BatchNormName

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class BatchNormParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.BATCH_NORM.toString());
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel;
        this.flnNode = flnNode;
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.BatchNorm);
        val batchNormLayer = flnNode.layerNodes[0].dnnNode.batchNorm;
        setInputs(flnInfoLogicPtr, batchNormLayer.name);
        setOutputs(flnInfoLogicPtr);
        return flnInfoLogicPtr;
    }

    /**
     * Port 0 of the layer is the data tensor. Ports 1 and 2 are always read as constants, without
     * checking constFlag, and are stored under the literal keys gamma and beta.
     */
    private fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        val inputPortIdx = 0;
        val ifmapDesc = FlnParser.getLayerInput(this.flnModel!!, this.flnNode!!, layerName, inputPortIdx)
        flnInfoLogicPtr.setInput(BatchNormName.inputName, ifmapDesc)

        val alphaPortIdx = 1;
        val mulConst = FlnParser.getLayerConst(this.flnModel!!, this.flnNode!!, layerName, alphaPortIdx)
        flnInfoLogicPtr.setConst("gamma", mulConst)
        val betaPortIdx = 2;
        val addConst = FlnParser.getLayerConst(this.flnModel!!, this.flnNode!!, layerName, betaPortIdx)
        flnInfoLogicPtr.setConst("beta", addConst)
    }
}
