/*
 * Turns a single matrix-multiplication node of the DNN graph into an FLN description for the DSP.
 * exec caches the protobuf layer and its name and creates the scratch handle. It then fills one
 * FlnInfoLogic through setInputs and setOutputs, and no parameters are set.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnMatMulPb

import const_names.flns.MatrixMulNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

class MatrixMulParser : FlnParser {

    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnMatMulPb.DnnMatMul? = null
    /**
     * Cached from the layer in exec, and setInputs dereferences it with !!, so calling setInputs
     * before exec throws.
     */
    private var layerName: String? = null
    private var scratchHandle: ScratchHandle? = null
    val flnType = FlnType.MatrixMul

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.MAT_MUL.toString()
        )

    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        val scratchPortIndex = 1

        // Only the first layer node is read, which matches the single-layer check in checkFln.
        this.layer = flnNode.layerNodes[0].dnnNode.matMul
        this.layerName = this.layer!!.name
        // This must exist before setOutputs runs, because setOutputs attaches the scratch buffer
        // through it with !!.
        this.scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIndex)

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override
    fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        val input0PortIdx = 0
        flnInfoLogicPtr.setInput(
            MatrixMulNames.inputName,
            getLayerInput(flnModel, flnNode, this.layerName!!, input0PortIdx)
        )

        // The second operand comes from port 1 through getLayerInput, the same way as the first,
        // rather than through getLayerConst.
        val input1PortIdx = 1
        flnInfoLogicPtr.setInput(
            MatrixMulNames.input1Name,
            getLayerInput(flnModel, flnNode, this.layerName!!, input1PortIdx)
        )
    }


    override
    fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val outputPortIdx = 0
        flnInfoLogicPtr.setOutput(
            MatrixMulNames.outputName,
            getLayerOutput(
                flnModel,
                flnNode,
                this.layer!!.name,
                outputPortIdx
            )
        )

        this.scratchHandle!!.setScratch(flnInfoLogicPtr, this.layer!!.name)
    }

}
