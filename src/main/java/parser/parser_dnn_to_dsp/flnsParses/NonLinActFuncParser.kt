/*
 * Converts a graph node holding one elementwise nonlinear activation into an FlnInfoLogic of type
 * NonLinActFunc. checkFln tests the node against each supported activation kind. exec then stores
 * the model and node in this parser's fields, builds the FlnInfoLogic and fills its inputs,
 * outputs and params in that order. setParams reads the stored flnNode, so it works only after
 * exec has assigned it. It records the activation name under "nonLin", plus any values specific to
 * that kind, read from the node's first layer.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnPreluPb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

/**
 * Parser for NonLinear activation functions
 * first check type of activation function
 * then act by type
 * - Sigmoid
 * - Swish
 * - Tanh
 * - Gelu
 * - Rsqrt
 * - Sqrt
 * - Abs
 * - HardSigmoid
 * - HardSwish
 * - Sin
 * - Cos
 * Swish and HardSwish also pass their add value
 */
class NonLinActFuncParser : FlnParser{
    /**
     * Assigned by exec on each call, so the private steps that follow read the current node rather
     * than take it as an argument.
     */
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    var layer: DnnPreluPb.DnnPrelu? = null
    val flnType = FlnType.NonLinActFunc

    /**
     * Returns true as soon as any of the eleven kind checks matches, and false if none does;
     * flnModel is not consulted.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        if (isSigmoid(flnNode)) return true
        if (isSwish(flnNode)) return true
        if (isTanh(flnNode)) return true
        if (isGelu(flnNode)) return true
        if (isRsqrt(flnNode)) return true
        if (isSqrt(flnNode)) return true
        if (isHardSwish(flnNode)) return true
        if (isHardSigmoid(flnNode)) return true
        if (isSin(flnNode)) return true
        if (isCos(flnNode)) return true
        if (isAbs(flnNode)) return true
        return false
    }

    /**
     * exec does not call checkFln itself, so callers are expected to have accepted the node with
     * checkFln first.
     */
    override fun exec(
        flnModel: DnnConvModel,
        flnNode: FlnNode,
    ): FlnInfoLogic {
        this.flnModel = flnModel
        // Must be assigned before setParams runs, because setParams dereferences this.flnNode with
        // !! and would throw if it were still null.
        this.flnNode = flnNode
        this.layer = flnNode.layerNodes[0].dnnNode.prelu
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        return flnInfoLogicPtr
    }

    /**
     * Each kind is tested with its own independent if, so a node matching exactly one kind gets
     * exactly one "nonLin" value.
     */
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // init default vals
        flnInfoLogicPtr.setParam("nonLinAddValue", 0)
        // "nonLinAddValue" has already been given the default 0 here, and only the Swish and
        // HardSwish branches overwrite it; "geluApprox" and "alpha" are written only for their own
        // kinds and have no default.
        if (isSigmoid(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Sigmoid")
        }
        if (isSwish(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Swish")
            // The add value comes from the swish message of the first layer node, so for a Swish
            // node "nonLinAddValue" holds that value instead of 0.
            val addValue = flnNode!!.layerNodes[0].dnnNode.swish.addValue
            flnInfoLogicPtr.setParam("nonLinAddValue", addValue)
        }
        if (isTanh(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Tanh")
        }
        if (isGelu(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Gelu")
            // The approximate field of the gelu message is passed through unchanged as
            // "geluApprox".
            flnInfoLogicPtr.setParam(
                "geluApprox",
                flnNode!!.layerNodes[0].dnnNode.gelu.approximate
            )
        }
        if (isRsqrt(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Rsqrt")
        }
        if (isSqrt(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Sqrt")
        }
        if (isAbs(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Abs")
        }
        if (isHardSwish(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "HardSwish")
            val addValue = flnNode!!.layerNodes[0].dnnNode.hardSwish.addValue
            flnInfoLogicPtr.setParam("nonLinAddValue", addValue)
        }
        if (isHardSigmoid(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "HardSigmoid")
            // HardSigmoid passes its alpha through under "alpha", not through "nonLinAddValue".
            val alpha = flnNode!!.layerNodes[0].dnnNode.hardSigmoid.alpha
            flnInfoLogicPtr.setParam("alpha", alpha)
        }
        if (isSin(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Sin")
        }
        if (isCos(this.flnNode!!)) {
            flnInfoLogicPtr.setParam("nonLin", "Cos")
        }
    }

    /**
     * Each helper compares the node against one NodeCase name, passed as a string through
     * toString().
     */
    private fun isSigmoid(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.SIGMOID.toString()
    )

    private fun isSwish(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.SWISH.toString()
    )

    private fun isTanh(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.TANH.toString()
    )

    private fun isGelu(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.GELU.toString()
    )

    private fun isRsqrt(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.RSQRT.toString()
    )

    private fun isSqrt(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.SQRT.toString()
    )

    private fun isAbs(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.ABS.toString()
    )

    private fun isHardSigmoid(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.HARD_SIGMOID.toString()
    )

    private fun isHardSwish(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.HARD_SWISH.toString()
    )

    private fun isSin(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.SIN.toString()
    )

    private fun isCos(flnNode: FlnNode) = FlnInfoLogic.checkFlnIsSingleLayerType(
        flnNode,
        DnnGraphNodePb.DnnGraphNode.NodeCase.COS.toString()
    )

}
