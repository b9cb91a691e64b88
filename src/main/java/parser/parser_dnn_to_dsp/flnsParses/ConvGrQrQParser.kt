/*
 * Translates a grouped 2D convolution layer node into an FlnInfoLogic description, reusing the
 * input, output, nonlinearity and residual setters inherited from ConvQrQParser. checkFln claims a
 * node only when its first layer's group count is not 1 and ConvGrOptQrQParser does not claim it.
 * exec then stores the layer, model and node on the instance and fills inputs, outputs, parameters
 * and scratch, in that order.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.ConvGroup

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

open class ConvGrQrQParser: ConvQrQParser(), FlnParser {
    /**
     * A node passes only if it contains a CONV2D layer, its first layer's group differs from 1,
     * and the optimized grouped parser rejects it. For example, group 4 with that parser declining
     * returns true, while group 1 returns false whatever else holds.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val convGrOptParser = ConvGrOptQrQParser()
        val isConvGrOpt = convGrOptParser.checkFln(flnModel,flnNode)
        val isConv = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2D.toString())
        val isGrConv = flnNode.layerNodes[0].dnnNode.conv2D.group != 1
        return isGrConv && isConv && !isConvGrOpt
    }

    override fun setScratch(flnInfoLogicPtr: FlnInfoLogic): Boolean {
        return true
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        // These fields must be assigned before the setters below, since setParams reads layer,
        // flnModel and flnNode through non-null assertions.
        layer = (flnNode.layerNodes[0]).dnnNode.conv2D
        this.flnModel = flnModel
        this.flnNode = flnNode
        scratchHandle = ScratchHandle(flnNode, flnModel, 1)

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        // Scratch is set last, keyed by the layer name, through ScratchHandle rather than the
        // setScratch override above, which only returns true.
        scratchHandle!!.setScratch(flnInfoLogicPtr,layer!!.name)

        return flnInfoLogicPtr
    }

    /**
     * Open so a subclass can report another FlnType while reusing exec unchanged.
     */
    open val flnType: FlnType
        get() = FlnType.ConvGrQReluQ

    override fun setLayerName() {
        this.layerName = layer!!.name
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val sH = layer!!.cfg2D.sh
        val sW = layer!!.cfg2D.sw
        val zpHTop = layer!!.cfg2D.phUp
        val zpHLow = layer!!.cfg2D.phDown

        val zpWLeft = layer!!.cfg2D.pwLeft
        val zpWRight = layer!!.cfg2D.pwRight

        val numOfGroups = layer!!.group
        val dH = layer!!.rateH
        val dW = layer!!.rateW

        flnInfoLogicPtr.setParam(ConvGroup.strideH, sH)
        flnInfoLogicPtr.setParam(ConvGroup.strideW, sW)

        flnInfoLogicPtr.setParam(ConvGroup.dilationHName, dH)
        flnInfoLogicPtr.setParam(ConvGroup.dilationWName, dW)

        flnInfoLogicPtr.setParam(ConvGroup.zpHTop, zpHTop)
        flnInfoLogicPtr.setParam(ConvGroup.zpHLow, zpHLow)

        flnInfoLogicPtr.setParam(ConvGroup.zpWLeft, zpWLeft)
        flnInfoLogicPtr.setParam(ConvGroup.zpWRight, zpWRight)

        // The group count is stored under a literal key rather than a ConvGroup constant.
        flnInfoLogicPtr.setParam("numOfGroups",numOfGroups)

        setNonLinear(flnInfoLogicPtr)
        setResidual(flnInfoLogicPtr)

        // The first Ml entry of the CONV2D layer's output quantization info is wrapped in Param,
        // unlike the raw values above.
        val outputConvMl = FlnParser.readQinfoLayerOutputByType(
            flnModel!!, flnNode!!, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2D
        ).getMl(0)

        flnInfoLogicPtr.setParam(ConvGroup.convOutputMl, Param(outputConvMl))
    }
}
