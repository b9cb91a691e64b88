/*
 * Turns a single layer-normalization node of the DNN graph into an FLN description for the DSP.
 * exec records the model and node, and takes the Uni layer and the protobuf layer from the node's
 * first layer entry. It then fills one FlnInfoLogic with the input, the gamma and beta constants,
 * the output with its scratch buffer, and the epsilon and grouping parameters.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnLayerNormPb

import const_names.flns.LayerNormNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

import uni.model.model.uni.layer.UniLayerLayerNorm

class LayerNormalizationParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    /**
     * Set only inside exec, so reading it before exec runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uniLayer: UniLayerLayerNorm
    private lateinit var layer: DnnLayerNormPb.DnnLayerNorm
    private var scratchHandle: ScratchHandle? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.LAYER_NORM.toString()
        )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        this.uniLayer = flnNode.layerNodes[0].originalUniLayer as UniLayerLayerNorm
        require (flnNode.layerNodes[0].originalUniLayer is UniLayerLayerNorm)
        this.layer = flnNode.layerNodes[0].dnnNode.layerNorm

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.LayerNormalization)
        val scratchPortIdx = 1
        // This is built before setOutputs because setOutputs dereferences scratchHandle with !!
        // and would throw a NullPointerException if the handle were still null.
        scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)

        setInputs(flnInfoLogicPtr, this.layer.name)
        setOutputs(flnInfoLogicPtr, this.layer.name)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    private fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        val inputPortIdx = 0
        val descIn = getLayerInput(
            flnModel, flnNode, layerName, inputPortIdx
        )
        flnInfoLogicPtr.setInput(LayerNormNames.inputName, descIn)

        // Gamma is read from constant port 1 and beta from constant port 2 of the same layer,
        // while the data input uses port 0.
        val constPortIdx = 1
        val gammaTensor = getLayerConst(
            flnModel, flnNode, layerName, constPortIdx
        )
        flnInfoLogicPtr.setConst("gamma", gammaTensor)

        val constPortIdx2 = 2
        val betaTensor = getLayerConst(
            flnModel, flnNode, layerName, constPortIdx2
        )
        flnInfoLogicPtr.setConst("beta", betaTensor)

    }

    private fun setOutputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        val outputPortIdx = 0
        val descOutIf = getLayerOutput(
            flnModel, flnNode, layerName, outputPortIdx
        )
        flnInfoLogicPtr.setOutput(LayerNormNames.outputName, descOutIf)

        scratchHandle!!.setScratch(flnInfoLogicPtr, this.layer.name)

    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // The Uni layer and the protobuf layer must carry exactly the same epsilon, and any
        // mismatch throws IllegalArgumentException before any parameter is written.
        require(this.uniLayer.epsilon == this.layer.epsilon)
        val eps = this.layer.epsilon.toDouble()
        flnInfoLogicPtr.setParam("eps", eps)
        // The group-norm switch is fixed to off and the group count to 1, so the normalization is
        // not split into groups.
        flnInfoLogicPtr.setParam("isGroupNorm", false)
        flnInfoLogicPtr.setParam("numOfGroups", 1)
    }

}
