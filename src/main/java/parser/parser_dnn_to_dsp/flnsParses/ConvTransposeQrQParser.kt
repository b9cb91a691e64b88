/*
 * Translates a transposed 2D convolution layer node into an FlnInfoLogic of type ConvTranspose,
 * building on ConvQrQParser's input, output, nonlinearity and residual setters. exec stores the
 * transpose layer, model and node on the instance, then fills inputs, outputs, parameters and
 * residual, in that order. setParams and setLayerName depend on exec having set convTransposeLayer
 * first.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnConv2dTransposePb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.ConvTransposeNames

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class ConvTransposeQrQParser : ConvQrQParser() {

    /**
     * Null until exec runs, so calling setParams or setLayerName earlier throws a
     * NullPointerException through the non-null assertions.
     */
    private var convTransposeLayer: DnnConv2dTransposePb.DnnConv2dTranspose? = null

    /**
     * Matches any node containing a CONV2DTRANSPOSE layer, with no group check and no deferral to
     * another parser.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2DTRANSPOSE.toString())
    }

    override fun setLayerName() {
        this.layerName = convTransposeLayer!!.name
    }

    override fun exec(
        flnModel: DnnConvModel,
        flnNode: FlnNode
    ): FlnInfoLogic {
        // Read from the first layer node, so exec assumes the transpose layer is listed first in
        // the node.
        this.convTransposeLayer = flnNode.layerNodes[0].dnnNode.conv2Dtranspose
        this.flnModel = flnModel
        this.flnNode = flnNode

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.ConvTranspose)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        // Residual is applied here after the parameters, because this setParams does not call
        // setResidual itself.
        setResidual(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {

        val sH = convTransposeLayer!!.cfg2D.sh
        val sW = convTransposeLayer!!.cfg2D.sw

        val zpHTop = convTransposeLayer!!.cfg2D.phUp
        val zpHLow = convTransposeLayer!!.cfg2D.phDown

        val zpWLeft = convTransposeLayer!!.cfg2D.pwLeft
        val zpWRight = convTransposeLayer!!.cfg2D.pwRight

        // Output padding after the transposed convolution is recorded per axis, in addition to the
        // zero padding on each side.
        val outputPadH = convTransposeLayer!!.outputPHAfter
        val outputPadW = convTransposeLayer!!.outputPWAfter

        flnInfoLogicPtr.setParam(ConvTransposeNames.strideH, sH)
        flnInfoLogicPtr.setParam(ConvTransposeNames.strideW, sW)

        // Dilation is fixed at 1 on both axes rather than read from the layer.
        flnInfoLogicPtr.setParam(ConvTransposeNames.dilationHName, 1)
        flnInfoLogicPtr.setParam(ConvTransposeNames.dilationWName, 1)

        flnInfoLogicPtr.setParam(ConvTransposeNames.zpHTop, zpHTop)
        flnInfoLogicPtr.setParam(ConvTransposeNames.zpHLow, zpHLow)

        flnInfoLogicPtr.setParam(ConvTransposeNames.zpWLeft, zpWLeft)
        flnInfoLogicPtr.setParam(ConvTransposeNames.zpWRight, zpWRight)

        flnInfoLogicPtr.setParam(ConvTransposeNames.padOutH, outputPadH)
        flnInfoLogicPtr.setParam(ConvTransposeNames.padOutW, outputPadW)

        setNonLinear(flnInfoLogicPtr)

        // The first Ml entry of the CONV2DTRANSPOSE layer's output quantization info is wrapped in
        // Param, and the lookup needs the flnModel and flnNode assigned by exec.
        val outputConvMl = FlnParser.readQinfoLayerOutputByType(
            flnModel!!, flnNode!!, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2DTRANSPOSE
        ).getMl(0)

        flnInfoLogicPtr.setParam(ConvTransposeNames.convOutputMl, Param(outputConvMl))

    }
}
