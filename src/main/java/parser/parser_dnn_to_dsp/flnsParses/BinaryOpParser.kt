/*
 * Turns a fused layer node whose first layer is an element-wise binary op (add, mul, sub, div,
 * equal, min or max) into an FlnInfoLogic of type BinaryOp. checkFln decides whether a node
 * belongs here. exec then stores the model and node in the fields, records the op type, wires the
 * two operands as runtime inputs or constants, sets ReLU parameters when a RELU or RELUX layer is
 * fused after the op, and binds the output to the last layer. The private helpers read flnModel
 * and flnNode through !!, so they only work after exec has assigned them.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode as DnnNode

import const_names.flns.BinaryNames

import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode
import execution_model.LayerNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class BinaryOpParser : FlnParser {
    /**
     * Both fields are null until exec assigns them; the private helpers below dereference them
     * without checks.
     */
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    /**
     * The FLN belongs to this [FlnParser] if its first layer is a binary op layer,
     * unless it has more than one layer and contains both ADD and MUL layers.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // Only the first layer decides whether the op qualifies, so the FLN must have at least one
        // layer.
        val layerType = FlnInfoLogic.getLayersOfFln(flnNode)[0]
        val isAdd: Boolean =
            (layerType == DnnNode.NodeCase.ADD.toString())
        val isMul: Boolean =
            (layerType == DnnNode.NodeCase.MUL.toString())
        val isSub: Boolean =
            (layerType == DnnNode.NodeCase.SUB.toString())
        val isDiv: Boolean =
            (layerType == DnnNode.NodeCase.DIV.toString())
        val isEqual: Boolean =
            (layerType == DnnNode.NodeCase.EQUAL.toString())
        val isMin: Boolean =
            (layerType == DnnNode.NodeCase.MIN.toString())
        val isMax: Boolean =
            (layerType == DnnNode.NodeCase.MAX.toString())

        // Example: layers [ADD, MUL] are rejected, while [ADD, RELU] or a lone [MUL] pass, since
        // only ADD together with MUL across several layers is excluded.
        val isAddMul: Boolean =
            (FlnInfoLogic.getLayersOfFln(flnNode).size > 1) &&
                    FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.ADD.toString()) &&
                    FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.MUL.toString())

        return (!isAddMul) && (isAdd || isMul || isSub || isEqual || isDiv || isMin || isMax)
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.BinaryOp)

        // Keeps this placeholder only if none of the checks below matches, which checkFln rules
        // out for any node it accepted.
        var layerName = "defaultLayer"

        // Each check scans every layer of the FLN, and the checks are not exclusive. When several
        // op types occur, the last match in the order Add, Mul, Sub, Div, Equal, Min, Max sets
        // binaryOpType and layerName. The name is always read from the first layer's node.
        val isAdd = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.ADD.toString())
        if (isAdd) {
            flnInfoLogicPtr.setParam("binaryOpType", "Add")
            layerName = flnNode.layerNodes[0].dnnNode.add.name
        }
        val isMul = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.MUL.toString())
        if (isMul) {
            flnInfoLogicPtr.setParam("binaryOpType", "Mul")
            layerName = flnNode.layerNodes[0].dnnNode.mul.name
        }
        val isSUB = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.SUB.toString())
        if (isSUB) {
            flnInfoLogicPtr.setParam("binaryOpType", "Sub")
            layerName = flnNode.layerNodes[0].dnnNode.sub.name
        }
        val isDIV = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.DIV.toString())
        if (isDIV) {
            flnInfoLogicPtr.setParam("binaryOpType", "Div")
            layerName = flnNode.layerNodes[0].dnnNode.div.name
        }
        val isEqual = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.EQUAL.toString())
        if (isEqual) {
            flnInfoLogicPtr.setParam("binaryOpType", "Equal")
            layerName = flnNode.layerNodes[0].dnnNode.equal.name
        }
        val isMin = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.MIN.toString())
        if (isMin) {
            flnInfoLogicPtr.setParam("binaryOpType", "Min")
            layerName = flnNode.layerNodes[0].dnnNode.min.name
        }
        val isMax = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.MAX.toString())
        if (isMax) {
            flnInfoLogicPtr.setParam("binaryOpType", "Max")
            layerName = flnNode.layerNodes[0].dnnNode.max.name
        }

        // Must follow the op checks, because layerName selects the layer whose ports 0 and 1 are
        // read as operands.
        setInputs(flnInfoLogicPtr, layerName)

        // relu defaults, overridden below when a RELU or RELUX layer follows the binary op
        flnInfoLogicPtr.setParam("reluThHigh", 0)
        flnInfoLogicPtr.setParam("reluInML", 1.0)
        val isRelu = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.RELU.toString())
        if (isRelu) {
            // The ReLU input scale is the first ML entry of the first layer's output tensor, which
            // is the op result feeding the ReLU. Double.MAX_VALUE means plain RELU has no upper
            // clip.
            val inReluML: Double = readQinfoFirstLayerOutput().getMl(0)
            flnInfoLogicPtr.setParam("reluInML", inReluML)
            flnInfoLogicPtr.setParam("reluThHigh", Double.MAX_VALUE)
        }
        val isReluX = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.RELUX.toString())
        if (isReluX) {
            // Assumes the RELUX layer sits directly after the op at index 1 and takes its x as the
            // upper threshold. If both RELU and RELUX occur, this block runs last and its values
            // win.
            val inReluML: Double = readQinfoFirstLayerOutput().getMl(0)
            flnInfoLogicPtr.setParam("reluInML", inReluML)
            val reluThHigh: Double = flnNode.layerNodes[1].dnnNode.reluX.x
            flnInfoLogicPtr.setParam("reluThHigh", reluThHigh)
        }

        setOutputs(flnInfoLogicPtr, layerName)

        return flnInfoLogicPtr
    }

    /**
     * Ports 0 and 1 of the op layer become the two operands. A port whose descriptor is flagged
     * constant is stored as constant data under the same operand name instead of as a runtime
     * input, so either operand, or both, may be constant.
     */
    private fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        val desc0: TensorDescFlp = getLayerInput(flnModel, flnNode, layerName, 0)
        if (desc0.constFlag) {
            flnInfoLogicPtr.setConst(BinaryNames.input0Name, getLayerConst(flnModel, flnNode, layerName, 0))
        } else {
            flnInfoLogicPtr.setInput(BinaryNames.input0Name, desc0)
        }

        val desc1: TensorDescFlp = getLayerInput(flnModel, flnNode, layerName, 1)
        if (desc1.constFlag) {
            flnInfoLogicPtr.setConst(BinaryNames.input1Name, getLayerConst(flnModel, flnNode, layerName, 1))
        } else {
            flnInfoLogicPtr.setInput(BinaryNames.input1Name, desc1)
        }
    }

    private fun setOutputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        var layerNameAfterModification = layerName
        val layerTypes = flnInfoLogicPtr.getLayersOfFln()
        // For a single-layer FLN this is 0, so the op layer itself is checked and provides the
        // output.
        val lastLayerIdx = layerTypes.size -1
        val portIdx = 0

        // in case of binaryOp is followed by relu layer then the output channel of the node is the
        // output of RELU layer
        if (layerTypes[lastLayerIdx] == DnnNode.NodeCase.RELU.toString()) {
            layerNameAfterModification =
                flnNode!!.layerNodes[lastLayerIdx].dnnNode.relu.name
        } else if (layerTypes[lastLayerIdx] == DnnNode.NodeCase.RELUX.toString()) {
            layerNameAfterModification =
                flnNode!!.layerNodes[lastLayerIdx].dnnNode.reluX.name
        }

        // Reads port 0 of the chosen layer. For example, [ADD, RELU] takes the RELU layer's
        // output, while a lone ADD takes the op layer's output.
        val descFlp =  getLayerOutput(flnModel, flnNode, layerNameAfterModification, portIdx)
        flnInfoLogicPtr.setOutput(BinaryNames.outputName, descFlp)
    }

    /**
     * Looks up the quantization info of the tensor on output port 0 of the first layer, so it
     * needs the model and node that exec stored.
     */
    private fun readQinfoFirstLayerOutput(): TensorTablePB.QInfo {
        val firstLayerInFln: LayerNode = flnNode!!.layerNodes[0]
        val innerTensorId = firstLayerInFln.outputTensorsIdList[ofmapPortIdx]
        return flnModel!!.getQInfo(innerTensorId)
    }

    companion object {
        private const val ofmapPortIdx = 0          // output port of the first layer in the FLN
    }
}
