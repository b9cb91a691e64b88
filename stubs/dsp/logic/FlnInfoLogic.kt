// Stand-in for the outside DSP logic-model library: one fln of the logic model (its type, the kinds
// of its layers, its input, output and const tensors and its params), and the tests of an fln's
// layer kinds that the parsers make.
package dsp.logic

import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.common.tensorflp.TensorFlp
import execution_model.FlnNode

class FlnInfoLogic(val flnType: FlnType, @get:JvmName("layersOfFlnList") val layersOfFln: List<String> = emptyList()) {
    constructor(flnNode: FlnNode, flnType: FlnType) : this(flnType, getLayersOfFln(flnNode))

    var flnId = 0
    var dnnConvFlnId = 0
    var dnnConvLayerId = ""
    private val inputs = LinkedHashMap<String, TensorDescFlp>()
    private val outputs = LinkedHashMap<String, TensorDescFlp>()
    private val consts = LinkedHashMap<String, TensorFlp>()
    private val params = LinkedHashMap<String, Param>()

    fun getLayersOfFln() = layersOfFln

    /** A missing descriptor (null) is not stored. */
    fun setInput(name: String, desc: TensorDescFlp?) {
        if (desc != null) inputs[name] = desc
    }

    fun setOutput(name: String, desc: TensorDescFlp?) {
        if (desc != null) outputs[name] = desc
    }

    fun setConst(name: String, tensor: TensorFlp) {
        consts[name] = tensor
    }

    fun setParam(name: String, param: Any) {
        params[name] = Param(param)
    }

    fun getInput(name: String) = inputs[name]
    fun getOutput(name: String) = outputs[name]
    fun getParam(name: String) = params[name]

    /** The const's descriptor when [name] is a const, else the input's. */
    fun getConstOrInputDesc(name: String) = consts[name]?.desc ?: inputs[name]

    override fun toString() = "fln $flnId ($dnnConvFlnId $dnnConvLayerId) $flnType $layersOfFln inputs ${inputs.keys} " +
        "consts ${consts.keys} outputs ${outputs.keys} params ${params.mapValues { it.value.string }}"

    companion object {
        fun getLayersOfFln(fln: FlnNode) = fln.layerNodes.indices.map { fln.getLayerKind(it) }

        fun checkFlnIsSingleLayerType(fln: FlnNode, type: String) = fln.layerNodes.size == 1 && fln.getLayerKind(0) == type

        /** The index of the first layer of kind [type], or null. */
        fun checkFlnContainLayerType(fln: FlnNode, type: String) = fln.layerNodes.indices.firstOrNull { fln.getLayerKind(it) == type }

        fun isFlnContainLayerType(fln: FlnNode, type: String) = checkFlnContainLayerType(fln, type) != null

        fun checkFlnStartWithLayerType(fln: FlnNode, type: String) = fln.getLayerKind(0) == type

        /** The kind of the fln's single layer when it is one of [types], else null. */
        fun checkFlnSingleLayerIsOneOfOptionalTypes(fln: FlnNode, types: List<String>) =
            if (fln.layerNodes.size == 1) fln.getLayerKind(0).takeIf { it in types } else null
    }
}
