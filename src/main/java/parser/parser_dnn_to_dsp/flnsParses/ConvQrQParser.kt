/*
 * Turns a fused graph node whose first layer is a 2D convolution into a FlnInfoLogic of type
 * ConvQReluQ, filling in its inputs, constants, output, convolution parameters, one activation and
 * an optional residual add. checkFln decides whether this parser takes the node, and exec then
 * does the work. exec first stores the model, node and conv layer in fields, because every later
 * step reads them from there instead of taking them as arguments. Inputs and output are set before
 * parameters and scratch, since setScratch reads the output descriptor and setResidual reads
 * layerName, which setInputs writes.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnConv2DPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode

import const_names.flns.RegConvNames

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.common.enums.TensorLayout
import dsp.common.tensorflp.TensorFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.ScratchHandle

/**
 * Open class: subclasses may override setScratch and setLayerName to change scratch handling or
 * the layer whose ports are read.
 */
open class ConvQrQParser : FlnParser {
    /**
     * Set by exec. It stays null until then, so the !! uses in setParams and its helpers need exec
     * to have run first.
     */
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    /**
     * The conv layer taken from layerNodes[0]. exec assigns it before any setter runs.
     */
    var layer: DnnConv2DPb.DnnConv2D? = null
    /**
     * Written by setLayerName, which setInputs and setOutputs call. setResidual reads it with !!.
     */
    var layerName:String? = null
    /**
     * Assigned only when setScratch returns true. exec never clears it, so a reused instance keeps
     * the handle from an earlier call when the next node needs no scratch.
     */
    var scratchHandle: ScratchHandle? = null
    /**
     * Accepts only a node that contains a CONV2D layer, whose first layer has group equal to 1,
     * and for which checkOptimizedConv returns false. Because && short-circuits,
     * checkOptimizedConv, which uses !! on the input map, runs only once the first two tests pass.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isConv = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNode.NodeCase.CONV2D.toString())
        // Reads the first layer as conv2D even when isConv is false. For a protobuf message the
        // unset field gives a default instance, so this does not throw, and the result is ignored
        // anyway because isConv is false.
        val isGrConv = flnNode.layerNodes[0].dnnNode.conv2D.group != 1
        return isConv && !isGrConv && !checkOptimizedConv(flnModel, flnNode)
    }

    /**
     * Order matters here: fields first, then inputs, output and params, and scratch last, because
     * setScratch looks up the output that setOutputs stored.
     */
    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.layer = flnNode.layerNodes[0].dnnNode.conv2D
        this.flnModel = flnModel
        this.flnNode = flnNode
        // The type is ConvQReluQ whichever activation setNonLinear selects, including the case
        // with no activation at all.
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.ConvQReluQ)
        this.setInputs(flnInfoLogicPtr)
        this.setOutputs(flnInfoLogicPtr)
        this.setParams(flnInfoLogicPtr)
        if (this.setScratch(flnInfoLogicPtr)){
            // The scratch buffer is bound to port 1 of the node and is named after the conv layer.
            val scratchPortIdx = 1
            scratchHandle = ScratchHandle(flnNode,flnModel,scratchPortIdx)
            scratchHandle!!.setScratch(flnInfoLogicPtr,this.layer!!.name)
        }
        return flnInfoLogicPtr
    }

    /**
     * Only decides whether scratch is needed; it writes nothing itself. The expected SIMD axis is
     * 2 for a C_H_W output and 1 for any other layout. For example, a C_H_W output with simdAxis 2
     * returns true, and the same output with simdAxis 1 returns false.
     */
    protected open fun setScratch(flnInfoLogicPtr: FlnInfoLogic): Boolean {
        // Throws if setOutputs has not stored the output under outputName first.
        val outputDesc = flnInfoLogicPtr.getOutput(RegConvNames.outputName)!!
        val simdExpectedAxisForSmallOchCase = if (outputDesc.tensorLayout == TensorLayout.C_H_W) 2 else 1
        return flnInfoLogicPtr.getOutput(RegConvNames.outputName)!!.simdAxis == simdExpectedAxisForSmallOchCase
    }

    /**
     * The default name is the conv layer's own name. Overriding this changes which layer setInputs
     * and setResidual read their ports from.
     */
    protected open fun setLayerName(){
        this.layerName = this.layer!!.name
    }

    /**
     * Takes the output from the last fused layer when its type is one of the listed activations or
     * ADD; otherwise it uses the conv layer's name. For example, [CONV2D, ADD, RELU] reads the
     * RELU layer's port 0, while [CONV2D] alone reads the conv layer's port 0.
     */
    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ofmapPortIdx = 0
        val layersOfFln = flnInfoLogicPtr.layersOfFln
        // Assumes layersOfFln lists types in the same order as flnNode.layerNodes, since the same
        // index is used for both.
        val lastLayerIdx = layersOfFln.size - 1

        this.setLayerName()
        // This local shadows the field of the same name, so the field keeps the conv layer name
        // for later use.
        var layerName : String = if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.RELU.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.relu.name!!
        } else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.RELUX.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.reluX.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.TANH.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.tanh.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.SIN.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.sin.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.COS.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.cos.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.GELU.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.gelu.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.SIGMOID.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.sigmoid.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.SWISH.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.swish.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.PRELU.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.prelu.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.RSQRT.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.rsqrt.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.ADD.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.add.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.HARD_SWISH.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.hardSwish.name!!
        }
        else if (layersOfFln[lastLayerIdx] == DnnGraphNode.NodeCase.HARD_SIGMOID.toString()){
            this.flnNode!!.layerNodes[lastLayerIdx].dnnNode.hardSigmoid.name!!
        }
        else this.layerName!!

        // Port 0 of the chosen layer becomes the single output of the fused node.
        val descFlp = getLayerOutput(flnModel, flnNode, layerName, ofmapPortIdx)
        flnInfoLogicPtr.setOutput(RegConvNames.outputName, descFlp)
    }

    /**
     * Reads three ports of the conv layer: port 0 is the feature map, port 1 the weights and port
     * 2 the bias. Both constants are cast to TensorFlp, and the cast throws if getLayerConst
     * returns anything else or null.
     */
    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        this.setLayerName()
        val ifmapPortIdx = 0
        val ifmapDesc = getLayerInput(flnModel, flnNode, this.layerName!!, ifmapPortIdx)
        flnInfoLogicPtr.setInput(RegConvNames.inputName, ifmapDesc)

        val weightsPortIdx = 1
        val coeffConst = getLayerConst(flnModel, flnNode, this.layerName!!, weightsPortIdx) as TensorFlp
        flnInfoLogicPtr.setConst(RegConvNames.coeffName, coeffConst)

        val biasPortIdx = 2
        val biasConst = getLayerConst(flnModel, flnNode, this.layerName!!, biasPortIdx) as TensorFlp
        flnInfoLogicPtr.setConst(RegConvNames.biasName, biasConst)
    }

    /**
     * Copies stride, dilation and the four padding values from the conv layer. It then writes
     * flags, the conv output ML, the activation settings and the residual settings, in that order.
     */
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val sH = layer!!.cfg2D.sh
        val sW = layer!!.cfg2D.sw
        val zpHTop = layer!!.cfg2D.phUp
        val zpHLow = layer!!.cfg2D.phDown
        val zpWLeft = layer!!.cfg2D.pwLeft
        val zpWRight = layer!!.cfg2D.pwRight
        val dH = layer!!.rateH
        val dW = layer!!.rateW

        flnInfoLogicPtr.setParam(name=RegConvNames.strideH, param=sH)
        flnInfoLogicPtr.setParam(name=RegConvNames.strideW, param=sW)
        flnInfoLogicPtr.setParam(name=RegConvNames.dilationHName, param=dH)
        flnInfoLogicPtr.setParam(name=RegConvNames.dilationWName, param=dW)
        flnInfoLogicPtr.setParam(name=RegConvNames.zpHTop, param=zpHTop)
        flnInfoLogicPtr.setParam(name=RegConvNames.zpHLow, param=zpHLow)
        flnInfoLogicPtr.setParam(name=RegConvNames.zpWLeft, param=zpWLeft)
        flnInfoLogicPtr.setParam(name=RegConvNames.zpWRight, param=zpWRight)

        val layersOfFln = flnInfoLogicPtr.layersOfFln
        // resFlag here is a plain Boolean. When ADD is present, setResidual writes the same key
        // again as Param(true).
        flnInfoLogicPtr.setParam(RegConvNames.resFlag, layersOfFln.contains(DnnGraphNode.NodeCase.ADD.toString()))
        // True only when ADD sits directly after the conv: [CONV2D, ADD, RELU] gives index 1 and
        // true, while [CONV2D, RELU, ADD] gives index 2 and false.
        val resBeforeReluFlag = layersOfFln.contains(DnnGraphNode.NodeCase.ADD.toString()) && (layersOfFln.indexOf(DnnGraphNode.NodeCase.ADD.toString()) == 1)
        // The flag is written only when ADD is present, so a node without ADD has no
        // resBeforeReluFlag entry at all.
        if (layersOfFln.contains(DnnGraphNode.NodeCase.ADD.toString())) flnInfoLogicPtr.setParam(RegConvNames.resBeforeReluFlag, resBeforeReluFlag)

        // Uses ML index 0 of the CONV2D layer's output qinfo.
        val outputConvMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.CONV2D).getMl(0)
        flnInfoLogicPtr.setParam(RegConvNames.convOutputMl, Param(outputConvMl))

        this.setNonLinear(flnInfoLogicPtr)
        this.setResidual(flnInfoLogicPtr)
    }

    /**
     * Does nothing unless ADD is among the fused layers. The residual input is first taken from
     * port 0 of the layer named by layerName, then written again under the same key from the ADD
     * layer itself.
     */
    protected fun setResidual(flnInfoLogicPtr: FlnInfoLogic) {
        val residualPortIdx = 0

        val layersOfFln = flnInfoLogicPtr.layersOfFln
        if (layersOfFln.contains(DnnGraphNode.NodeCase.ADD.toString())) {

            val residualDesc = getLayerInput(flnModel, flnNode, this.layerName!!, residualPortIdx)
            flnInfoLogicPtr.setInput(RegConvNames.residualName, residualDesc)

            // The position of ADD in layersOfFln is used as an index into layerNodes, which relies
            // on the two lists sharing the same order.
            val numberOfAddLayerInFln = layersOfFln.indexOf(DnnGraphNode.NodeCase.ADD.toString())
            val layer  = flnNode!!.layerNodes[numberOfAddLayerInFln].dnnNode.add

            //QR + Add + ...
            flnInfoLogicPtr.setParam(RegConvNames.resFlag, Param(true))
            // Same rule as in setParams: true only when ADD is at index 1.
            val resBeforeReluFlag = layersOfFln.indexOf(DnnGraphNode.NodeCase.ADD.toString()) == 1
            flnInfoLogicPtr.setParam(RegConvNames.resBeforeReluFlag, resBeforeReluFlag)

            val portId = DnnConvModel.getPortId(layer.name, 0)
            // Chooses port 0 of the ADD layer when its port id is a key of inputTensorsMap, and
            // port 1 otherwise. For example, if port 0 is fed by the conv inside the node and port
            // 1 comes from outside, port 0 is not a key, so port 1 is used.
            val portData = if (flnNode!!.inputTensorsMap.containsKey(portId)) 0 else 1
            val resDesc = getLayerInput(flnModel, flnNode, layer.name, portData)
            flnInfoLogicPtr.setInput(RegConvNames.residualName, resDesc)

            // The ADD output ML, index 0, is stored separately from the conv and activation MLs.
            val outputAddMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.ADD).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.addOutputMl, Param(outputAddMl))
        }
    }

    /**
     * Chooses exactly one activation, and the first match wins in this order: RELUX, RELU, TANH,
     * SIN, COS, GELU, SIGMOID, SWISH, PRELU, RSQRT, HARD_SWISH, HARD_SIGMOID. Whatever the choice,
     * the activation's output ML goes under reluOutputMl. Every branch except the two Relu ones
     * also stores the input ML and signedness, read from the first layer's output.
     */
    protected fun setNonLinear(flnInfoLogicPtr: FlnInfoLogic) {
        // Used only by the PRELU branch, whose alpha constant sits on port 1.
        val nlPortIdx = 1
        val layersOfFln = flnInfoLogicPtr.layersOfFln
        // RELUX maps to "Relu" with its upper threshold taken from the layer's x. Plain RELU below
        // sets no threshold.
        if (layersOfFln.contains(DnnGraphNode.NodeCase.RELUX.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Relu")
            val layerId = layersOfFln.indexOf(DnnGraphNode.NodeCase.RELUX.toString())

            flnInfoLogicPtr.setParam(RegConvNames.reluThHighName, Param(flnNode!!.layerNodes[layerId].dnnNode.reluX.x.toDouble()))
            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.RELUX).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.RELU.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Relu")
            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.RELU).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.TANH.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Tanh")
            // Reads the qinfo of the first fused layer's output, so with [CONV2D, ADD, TANH] the
            // input ML is the conv output's ML, not the ADD output's.
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            // Unsigned when the qType string contains "unsigned" anywhere.
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.TANH).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.SIN.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Sin")
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.SIN).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.COS.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Cos")
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.COS).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.GELU.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Gelu")
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!,DnnGraphNode.NodeCase.GELU).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))

            // approximate is read from the layer where GELU was found.
            flnInfoLogicPtr.setParam(RegConvNames.geluApproxName, this.flnNode!!.layerNodes[layersOfFln.indexOf(DnnGraphNode.NodeCase.GELU.toString())].dnnNode.gelu.approximate)
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.SIGMOID.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Sigmoid")
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.SIGMOID).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.SWISH.toString())) {
            // The Swish node is taken from where it stands in the fusion, as PRELU and HARD_SWISH
            // below.
            val layer =  flnNode!!.layerNodes[layersOfFln.indexOf(DnnGraphNode.NodeCase.SWISH.toString())].dnnNode.swish
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Swish")
            flnInfoLogicPtr.setParam(RegConvNames.nonLinAddValueName, layer.addValue)
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.SWISH).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.PRELU.toString())) {
            val layer =  flnNode!!.layerNodes[layersOfFln.indexOf(DnnGraphNode.NodeCase.PRELU.toString())].dnnNode.prelu
            // Only the first element of the constant's data is used as alpha.
            val tensorFlp = getLayerConst(flnModel, flnNode, layer.name, nlPortIdx)
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Prelu")
            flnInfoLogicPtr.setParam(RegConvNames.pReluAlphaName, tensorFlp.data[0])
            flnInfoLogicPtr.setParam(RegConvNames.nonLinAddValueName, layer.addValue)
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.PRELU).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.RSQRT.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Rsqrt")
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.RSQRT).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.HARD_SWISH.toString())) {
            val layer = flnNode!!.layerNodes[layersOfFln.indexOf(DnnGraphNode.NodeCase.HARD_SWISH.toString())].dnnNode.hardSwish
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "HardSwish")
            flnInfoLogicPtr.setParam(RegConvNames.nonLinAddValueName, layer.addValue)
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.HARD_SWISH).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))
        }
        else if (layersOfFln.contains(DnnGraphNode.NodeCase.HARD_SIGMOID.toString())) {
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "HardSigmoid")
            // The add value is fixed at 0.0 here instead of being read from the layer.
            flnInfoLogicPtr.setParam(RegConvNames.nonLinAddValueName, 0.0)
            val qInfo = readQInfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputMLName, qInfo.getMl(0))
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearInputUnsignedName,qInfo.qType.contains("unsigned"))

            val outputReluMl = readQinfoLayerOutputByType(flnModel!!, flnNode!!, DnnGraphNode.NodeCase.HARD_SIGMOID).getMl(0)
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, Param(outputReluMl))

            // alpha is read from the layer where HARD_SIGMOID was found.
            flnInfoLogicPtr.setParam(RegConvNames.hardSigmoidAlphaName, this.flnNode!!.layerNodes[layersOfFln.indexOf(DnnGraphNode.NodeCase.HARD_SIGMOID.toString())].dnnNode.hardSigmoid.alpha)
        }
        else {
            // With no recognised activation, the node is described as Relu with threshold 0.0.
            // reluOutputMl is stored here as a plain 0.0, not wrapped in Param as it is in the
            // other branches.
            flnInfoLogicPtr.setParam(RegConvNames.nonLinearName, "Relu")
            flnInfoLogicPtr.setParam(RegConvNames.reluThHighName, Param(0.0))
            flnInfoLogicPtr.setParam(RegConvNames.reluOutputMl, 0.0)
        }
    }

    /**
     * Returns the qinfo of the first output tensor of layerNodes[0], which is the conv layer for
     * nodes accepted by checkFln. It needs flnNode and flnModel to have been set by exec.
     */
    private fun readQInfoFirstLayerOutput(): TensorTablePB.QInfo {
        val firstLayerInFln = flnNode!!.layerNodes[0]
        val innerTensorId = firstLayerInFln.outputTensorsIdList[0]
        return flnModel!!.getQInfo(innerTensorId)
    }

    /**
     * Returns true when the conv input's simdAxis and axisList both match one layout: axis 2 and
     * [2, 1, 0] for C_H_W, or axis 1 and [1, 0, 2] for any other layout. A true result makes
     * checkFln reject the node.
     */
    protected fun checkOptimizedConv(flnModel: DnnConvModel, flnNode: FlnNode): Boolean{
        val convLayer = flnNode.layerNodes[0].dnnNode.conv2D

        val ifmapPortIdx = 0
        val ifmapPortId = DnnConvModel.getPortId(convLayer.name, ifmapPortIdx)
        // Throws if the conv layer's port 0 is not a key of inputTensorsMap.
        val ifmapTensorId = flnNode.inputTensorsMap.get(ifmapPortId)!!
        val ifmapDescFlp = flnModel.getTensorDesc(ifmapTensorId)

        val expectedSimdAxis =  if (ifmapDescFlp.tensorLayout == TensorLayout.C_H_W) 2 else 1
        val expectedAxisList = if (ifmapDescFlp.tensorLayout == TensorLayout.C_H_W) listOf(2,1,0)
            else listOf(1,0,2)

        val isNonOptimizedInput = (ifmapDescFlp.simdAxis == expectedSimdAxis ) && (ifmapDescFlp.axisList == expectedAxisList)
        return isNonOptimizedInput
    }

    /**
     * Only calls the inherited implementation, adding nothing.
     */
    override fun setInputOrConst(flnInfoLogicPtr: FlnInfoLogic, layerName: String?) {
        super.setInputOrConst(flnInfoLogicPtr, layerName)
    }
}
