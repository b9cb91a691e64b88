/*
 * Turns an fln that contains a MAT_MUL_BIAS layer, optionally followed by an activation layer,
 * into a FullyConnected FlnInfoLogic descriptor. checkFln accepts the fln when that layer type is
 * present. exec stores the model, the node and the matmul layer in fields, then fills one new
 * descriptor with setInputs, setParams and setOutputs, in that order. Inputs come from the
 * matmul's ports 0 to 2, parameters describe the activation found among the fln's layers, and the
 * output is port 0 of the fln's last layer. All methods read the fields through !!, so exec must
 * run first.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode as DnnNode
import altair.flnLayer.model.pb.graph.DnnMatMulWithBiasPb.DnnMatMulWithBias

import const_names.flns.FullyConnectedNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class FullyConnectedParser : FlnParser {

    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    /**
     * Set by exec on each call; setInputs takes the layer name for its port lookups from here.
     */
    private var layer: DnnMatMulWithBias? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.isFlnContainLayerType(flnNode, DnnNode.NodeCase.MAT_MUL_BIAS.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        // The matmul is the fln's MAT_MUL_BIAS layer. It must be stored before setInputs runs,
        // because setInputs reads it through layer!!.
        layer = FlnParser.getLayerNodeByType(flnNode, DnnNode.NodeCase.MAT_MUL_BIAS)!!.dnnNode.matMulBias

        // These fields are shared state: setOutputs, setParams and readQinfoFirstLayerOutput read
        // them with !! and would throw if exec had not stored them.
        this.flnModel = flnModel
        this.flnNode = flnNode

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.FullyConnected)

        setInputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val layers = flnInfoLogicPtr.layersOfFln
        // An empty layer list gives -1 here, and the index below would throw.
        val lastLayerIdx = layers.size - 1

        // the output is taken from the last layer of the fln
        val ofmapPortIdx = 0
        // Picks the last layer's name by its node case so getLayerOutput can find its ofmap. For
        // example, layers [MAT_MUL_BIAS, RELU] give the relu's name. A case not listed yields
        // "defaultLayer".
        val layerName = when (layers[lastLayerIdx]) {
            DnnNode.NodeCase.MAT_MUL_BIAS.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.matMulBias.name
            DnnNode.NodeCase.MAT_MUL_BIAS.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.matMulBias.name
            DnnNode.NodeCase.SIGMOID.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.sigmoid.name
            DnnNode.NodeCase.TANH.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.tanh.name
            DnnNode.NodeCase.SIN.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.sin.name
            DnnNode.NodeCase.COS.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.cos.name
            DnnNode.NodeCase.SWISH.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.swish.name
            DnnNode.NodeCase.HARD_SWISH.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.hardSwish.name
            DnnNode.NodeCase.HARD_SIGMOID.toString() ->
                flnNode!!.layerNodes[lastLayerIdx].dnnNode.hardSigmoid.name
            DnnNode.NodeCase.GELU.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.gelu.name
            DnnNode.NodeCase.RELU.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.relu.name
            DnnNode.NodeCase.RELUX.toString() -> flnNode!!.layerNodes[lastLayerIdx].dnnNode.reluX.name
            else -> "defaultLayer"
        }
        val descFlp = FlnParser.getLayerOutput(flnModel, flnNode, layerName, ofmapPortIdx)
        flnInfoLogicPtr.setOutput(FullyConnectedNames.outputName, descFlp)
    }

    fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        val layers = flnInfoLogicPtr.layersOfFln

        // set defaults
        flnInfoLogicPtr.setParam(FullyConnectedNames.reluThHighName, 0.0)

        // The first matching case in this chain wins, so the order decides when several
        // activations are present. An empty string means no activation was found, and then no
        // nonlinear params are written.
        var nonLinearFunc = ""
        if (layers.contains(DnnNode.NodeCase.SIGMOID.toString())) {
            nonLinearFunc = "Sigmoid"
        } else if (layers.contains(DnnNode.NodeCase.TANH.toString())) {
            nonLinearFunc = "Tanh"
        } else if (layers.contains(DnnNode.NodeCase.SIN.toString())) {
            nonLinearFunc = "Sin"
        } else if (layers.contains(DnnNode.NodeCase.COS.toString())) {
            nonLinearFunc = "Cos"
        } else if (layers.contains(DnnNode.NodeCase.GELU.toString())) {
            nonLinearFunc = "Gelu"
            // Activation attributes are read from layerNodes[1], so the activation is expected as
            // the second layer, right after the matmul.
            val approx = flnNode!!.layerNodes[1].dnnNode.gelu.approximate
            flnInfoLogicPtr.setParam(FullyConnectedNames.geluApproxName, approx)
        } else if (layers.contains(DnnNode.NodeCase.SWISH.toString())) {
            nonLinearFunc = "Swish"
            val addValue = flnNode!!.layerNodes[1].dnnNode.swish.addValue
            flnInfoLogicPtr.setParam(FullyConnectedNames.nonLinAddValueName, addValue)
        } else if (layers.contains(DnnNode.NodeCase.HARD_SWISH.toString())) {
            nonLinearFunc = "HardSwish"
            val addValue = flnNode!!.layerNodes[1].dnnNode.hardSwish.addValue
            flnInfoLogicPtr.setParam(FullyConnectedNames.nonLinAddValueName, addValue)
        } else if (layers.contains(DnnNode.NodeCase.HARD_SIGMOID.toString())) {
            nonLinearFunc = "HardSigmoid"
            val alpha = flnNode!!.layerNodes[1].dnnNode.hardSigmoid.alpha
            val addValue = 0.0
            flnInfoLogicPtr.setParam(FullyConnectedNames.hardSigmoidAlphaName, alpha)
            flnInfoLogicPtr.setParam(FullyConnectedNames.nonLinAddValueName, addValue)
        } else if (layers.contains(DnnNode.NodeCase.RELU.toString())) {
            nonLinearFunc = "Relu"
            flnInfoLogicPtr.setParam(FullyConnectedNames.reluThHighName, Double.MAX_VALUE)
        } else if (layers.contains(DnnNode.NodeCase.RELUX.toString())) {
            // RELUX uses the same "Relu" name as RELU; only reluThHigh differs, holding the
            // layer's x as the upper bound.
            nonLinearFunc = "Relu"
            val reluThHigh = flnNode!!.layerNodes[1].dnnNode.reluX.x
            flnInfoLogicPtr.setParam(FullyConnectedNames.reluThHighName, reluThHigh)
        }

        // set non linear params
        if (nonLinearFunc != "") {
            flnInfoLogicPtr.setParam(FullyConnectedNames.nonLinearName, nonLinearFunc)
            // The activation's input is the first layer's output tensor, so its quantization info
            // describes what the nonlinearity receives.
            val qInfo = readQinfoFirstLayerOutput()
            flnInfoLogicPtr.setParam(FullyConnectedNames.nonLinearInputMLName, qInfo.getMl(0))
            // Set to true when the qType string contains "unsigned".
            flnInfoLogicPtr.setParam(
                FullyConnectedNames.nonLinearInputUnsignedName,
                qInfo.qType.contains("unsigned")
            )
        }
    }

    /**
     * Returns the QInfo of the first output tensor of layerNodes[0]; an empty output list would
     * throw on the index.
     */
    private fun readQinfoFirstLayerOutput(): TensorTablePB.QInfo {
        val firstLayerInFln = flnNode!!.layerNodes[0]
        val innerTensorId = firstLayerInFln.outputTensorsIdList[0]
        return flnModel!!.getQInfo(innerTensorId)
    }

    /**
     * Port layout of the matmul: 0 is the ifmap, stored as an input; 1 holds the weights and 2 the
     * bias, both stored as consts.
     */
    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        val layerName = layer!!.name

        // add ifmap
        val ifmapPortIdx = 0
        val ifmapDesc = FlnParser.getLayerInput(flnModel, flnNode, layerName, ifmapPortIdx)
        flnInfoLogicPtr.setInput(FullyConnectedNames.inputName, ifmapDesc)

        // add coeff
        val weightsPortIdx = 1
        val coeffConst = FlnParser.getLayerConst(flnModel, flnNode, layerName, weightsPortIdx)
        flnInfoLogicPtr.setConst(FullyConnectedNames.coeffName, coeffConst)

        // add bias
        val biasPortIdx = 2
        val biasConst = FlnParser.getLayerConst(flnModel, flnNode, layerName, biasPortIdx)
        flnInfoLogicPtr.setConst(FullyConnectedNames.biasName, biasConst)
    }
}
