/*
 * Turns a single group-normalization graph node into a FlnInfoLogic of type LayerNormalization.
 * exec records the model and node, takes the first layer node's unified and protobuf layers, and
 * then fills the result in a fixed order: inputs, outputs plus scratch, then parameters. The
 * helpers read the fields set by exec, so exec must run first.
 */
package unnamed

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnGroupNormPb

import const_names.flns.LayerNormNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

import uni.model.model.uni.layer.UniLayerGroupNorm

class GroupNormParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    lateinit var uniLayer: UniLayerGroupNorm
    private lateinit var layer: DnnGroupNormPb.DnnGroupNorm
    private var scratchHandle: ScratchHandle? = null

    /**
     * Accepts the node only if it holds a single layer whose node case is GROUP_NORM.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode) =
            FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.GROUP_NORM.toString())

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        // Only the first layer node is read, which matches the single-layer check above.
        this.uniLayer = flnNode.layerNodes[0].originalUniLayer as UniLayerGroupNorm
        require(flnNode.layerNodes[0].originalUniLayer is UniLayerGroupNorm)
        this.layer = flnNode.layerNodes[0].dnnNode.groupNorm

        val flnInfoLogic = FlnInfoLogic(flnNode, FlnType.LayerNormalization)
        // This must be assigned before setOutputs, which dereferences it with !!.
        this.scratchHandle =
                ScratchHandle(flnNode,flnModel,1)
        setInputs(flnInfoLogic, layer.name)
        setOutputs(flnInfoLogic, layer.name)
        setParams(flnInfoLogic)

        return flnInfoLogic
    }

    private fun setInputs(flnInfoLogic: FlnInfoLogic, layerName: String) {
        // The layer's ports are 0 for the data input, 1 for the gamma constant and 2 for the beta
        // constant.
        val inputPortIdx = 0
        val gammaPortIdx = 1
        val betaPortIdx = 2

        val ifmapDesc = getLayerInput(flnModel, flnNode, layerName, inputPortIdx)
        flnInfoLogic.setInput(LayerNormNames.inputName, ifmapDesc)
        val gammaConst = getLayerConst(flnModel, flnNode, layerName, gammaPortIdx)
        flnInfoLogic.setConst("gamma", gammaConst)
        val betaConst = getLayerConst(flnModel, flnNode, layerName, betaPortIdx)
        flnInfoLogic.setConst("beta", betaConst)
    }

    private fun setOutputs(flnInfoLogic: FlnInfoLogic, layerName: String) {
        val outputPortIdx = 0
        val descOut = getLayerOutput(flnModel, flnNode, layerName, outputPortIdx)
        flnInfoLogic.setOutput(LayerNormNames.outputName, descOut)

        scratchHandle!!.setScratch(flnInfoLogic, layer.name)
    }

    private fun setParams(flnInfoLogic: FlnInfoLogic) {
        val epsilon = uniLayer.epsilon
        // Fails unless the unified layer's epsilon and the protobuf layer's epsilon are equal.
        require(epsilon == layer.epsilon)
        val epsVal = layer.epsilon.toDouble()
        flnInfoLogic.setParam("eps", epsVal)
        // The layer-normalization type is reused, and this flag marks the result as group norm.
        flnInfoLogic.setParam("isGroupNorm", true)
        val groupVal = layer.numGroups
        flnInfoLogic.setParam("numOfGroups", groupVal)
    }
}
