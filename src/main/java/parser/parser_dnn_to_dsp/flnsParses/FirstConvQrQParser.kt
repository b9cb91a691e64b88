/*
 * Handles a non-grouped 2D convolution on the optimized quantized path and produces a
 * ConvOptQReluQ FlnInfoLogic. It reuses ConvQrQParser for inputs, outputs, non-linearity, residual
 * and scratch handling, and adds its own stride, dilation, padding and output Ml parameters. exec
 * must set layer before setParams or setLayerName run, because both dereference it.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.FirstConvNames

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.ScratchHandle

class FirstConvQrQParser : ConvQrQParser() {

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // isConv looks for a CONV2D anywhere in the node, while the group test reads layer 0. A
        // group of 1 means an ordinary convolution, and only that case goes on to
        // checkOptimizedConv.
        val isConv:Boolean = FlnInfoLogic.checkFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2D.toString()) != null
        val isGrConv = flnNode.layerNodes[0].dnnNode.conv2D.group != 1
        return (isConv && !isGrConv) && checkOptimizedConv(flnModel, flnNode)
    }

    override fun setLayerName() {
        layerName = layer!!.name
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        layer = flnNode.layerNodes[0].dnnNode.conv2D
        this.flnModel = flnModel
        this.flnNode = flnNode
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.ConvOptQReluQ)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        // Scratch is attached on port 1 only when the inherited setScratch reports that it is
        // needed.
        if (setScratch(flnInfoLogicPtr)) {
            val scratchPortIdx = 1
            scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)
            scratchHandle!!.setScratch(flnInfoLogicPtr, layer!!.name)
        }

        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val sH = layer?.cfg2D?.sh!!
        val sW = layer?.cfg2D?.sw!!
        val zpHTop = layer?.cfg2D?.phUp!!
        val zpHLow = layer?.cfg2D?.phDown!!
        val zpWLeft = layer?.cfg2D?.pwLeft!!
        val zpWRight = layer?.cfg2D?.pwRight!!
        val dH = layer?.rateH!!
        val dW = layer?.rateW!!
        flnInfoLogicPtr.setParam(FirstConvNames.strideH, sH)
        flnInfoLogicPtr.setParam(FirstConvNames.strideW, sW)
        flnInfoLogicPtr.setParam(FirstConvNames.dilationHName, dH)
        flnInfoLogicPtr.setParam(FirstConvNames.dilationWName, dW)
        flnInfoLogicPtr.setParam(FirstConvNames.zpHTop, zpHTop)
        flnInfoLogicPtr.setParam(FirstConvNames.zpHLow, zpHLow)
        flnInfoLogicPtr.setParam(FirstConvNames.zpWLeft, zpWLeft)
        flnInfoLogicPtr.setParam(FirstConvNames.zpWRight, zpWRight)

        setNonLinear(flnInfoLogicPtr)
        setResidual(flnInfoLogicPtr)

        // The Ml value at index 0 of the CONV2D layer's output quantization info becomes the
        // convOutputMl parameter.
        val outputConvMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,
                DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2D
        ).getMl(0)
        flnInfoLogicPtr.setParam(FirstConvNames.convOutputMl, Param(outputConvMl))
    }
}
