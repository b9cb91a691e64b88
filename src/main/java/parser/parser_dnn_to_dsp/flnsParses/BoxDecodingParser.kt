/*
 * Turns a fused layer node made of a single DECODE layer into an FlnInfoLogic of type BoxDecoding.
 * exec caches the decode layer, model and node, then registers the feature map input and the
 * anchors constant, then the output, and finally the parameters. The parameters are an orientation
 * code, four scale factors converted into multipliers over 128, and four clipping thresholds. Each
 * factor and threshold picks its index into the layer's four-entry lists by whether the
 * orientation is "yxyx".
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnDecodePb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode as DnnNode

import const_names.flns.BoxDecodingNames

import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.common.tensorflp.TensorFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import kotlin.math.roundToInt

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class BoxDecodingParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layerName: String? = null
    private var layer: DnnDecodePb.DnnDecode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
                flnNode,
                DnnNode.NodeCase.DECODE.toString()
            )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        // Assigned first because setInputs and every parameter getter read layer through !!.
        layer = flnNode.layerNodes[0].dnnNode.decode
        this.flnModel = flnModel
        this.flnNode = flnNode

        var flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.BoxDecoding)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    /**
     * Port 0 is the feature map supplied at run time; port 1 holds the anchors, read as constant
     * data and stored under the fixed name anchors.
     */
    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        val layerName = layer!!.name

        val ifmapPortIdx = 0
        val ifmapDesc: TensorDescFlp = getLayerInput(flnModel, flnNode, layerName!!, ifmapPortIdx)
        flnInfoLogicPtr.setInput(BoxDecodingNames.inputName, ifmapDesc)

        val anchoresPortIdx = 1
        val anchores: TensorFlp = getLayerConst(flnModel, flnNode, layerName, anchoresPortIdx)
        flnInfoLogicPtr.setConst("anchors", anchores)
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        flnInfoLogicPtr.setParam("coorOrintName", getCoordinateOrientation())
        flnInfoLogicPtr.setParam("factorX", getFactorX())
        flnInfoLogicPtr.setParam("factorWX", getFactorWX())
        flnInfoLogicPtr.setParam("factorY", getFactorY())
        flnInfoLogicPtr.setParam("factorWY", getFactorWY())
        flnInfoLogicPtr.setParam("thrXlow", getThrXlow())
        flnInfoLogicPtr.setParam("thrXhigh", getThrXhigh())
        flnInfoLogicPtr.setParam("thrYlow", getThrYlow())
        flnInfoLogicPtr.setParam("thrYhigh", getThrYhigh())
    }

    /**
     * The four scale factors are ordered Y, X, WY, WX for "yxyx". Any other orientation, unknown
     * ones included, uses X, Y, WX, WY, so X takes index 1 or 0.
     */
    private fun getFactorX(): Int {
        return if (layer!!.coordinateOrientation == "yxyx") {
            getDivFactor(layer!!.getScaleFactors(1))
        }
        else {
            getDivFactor(layer!!.getScaleFactors(0))
        }
    }

    /**
     * WX takes index 3 for "yxyx", otherwise 2.
     */
    private fun getFactorWX(): Int {
        return if (layer!!.coordinateOrientation == "yxyx") {
            getDivFactor(layer!!.getScaleFactors(3))
        }
        else {
            getDivFactor(layer!!.getScaleFactors(2))
        }
    }

    /**
     * Y takes index 0 for "yxyx", otherwise 1.
     */
    private fun getFactorY(): Int {
        return if (layer!!.coordinateOrientation == "yxyx") {
            getDivFactor(layer!!.getScaleFactors(0))
        }
        else {
            getDivFactor(layer!!.getScaleFactors(1))
        }
    }

    /**
     * WY takes index 2 for "yxyx", otherwise 3.
     */
    private fun getFactorWY(): Int {
        return if (layer!!.coordinateOrientation == "yxyx") {
            getDivFactor(layer!!.getScaleFactors(2))
        }
        else {
            getDivFactor(layer!!.getScaleFactors(3))
        }
    }

    // converts a division factor into a multiplier over 128
    private fun getDivFactor(factor: Int): Int {
        // This check runs only when JVM assertions are enabled.
        assert(factor > 0) { "factor should be positive integers only" }
        // Example: factor 10 gives 128/10 = 12.8, rounded to 13; factor 256 gives 0.5, rounded up
        // to 1; factor 300 gives about 0.43, rounded to 0.
        return (128 / factor.toDouble()).roundToInt()     // result will be a round integer.
    }

    /**
     * The clipping thresholds are read from the clipping list of the layer,
     * indexed according to its coordinate orientation.
     */
    private fun getThrXlow(): Double {
        // The clipping list follows the same layout as the scale factors. For "yxyx" it holds Y
        // low, X low, Y high, X high; otherwise it holds X low, Y low, X high, Y high.
        return if (layer!!.coordinateOrientation == "yxyx") {
            layer!!.getClippingList(1)
        }
        else {
            layer!!.getClippingList(0)
        }
    }

    private fun getThrXhigh(): Double {
        return if (layer!!.coordinateOrientation == "yxyx") {
            layer!!.getClippingList(3)
        }
        else {
            layer!!.getClippingList(2)
        }
    }

    private fun getThrYlow(): Double {
        return if (layer!!.coordinateOrientation == "yxyx") {
            layer!!.getClippingList(0)
        }
        else {
            layer!!.getClippingList(1)
        }
    }

    private fun getThrYhigh(): Double {
        return if (layer!!.coordinateOrientation == "yxyx") {
            layer!!.getClippingList(2)
        }
        else {
            layer!!.getClippingList(3)
        }
    }

    /**
     * Maps the coordinate orientation of the layer to 0 for "yxyx", 1 for "xyxy" and -1 otherwise.
     */
    private fun getCoordinateOrientation(): Int {
        // Unlike the factor and threshold getters, which treat any value other than "yxyx" like
        // "xyxy", this reports an unknown orientation as -1.
        return if (layer!!.coordinateOrientation == "yxyx") 0 else if (layer!!.coordinateOrientation == "xyxy") 1 else -1
    }
}
