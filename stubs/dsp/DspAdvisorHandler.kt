// Plain stand-in for the DSP's per-layer memory rules (DspAdvisorHandler) and its fusion rules
// (FlnFusionAdvisorHandler).
package dsp

import altair.dnn.convert.memcalc.api.JFlnDesc
import altair.dnn.convert.memcalc.api.JInOutTensorInfos
import altair.dnn.convert.memcalc.api.JTensorInfo

import java.util.Optional

/** Every fln is valid, and each tensor keeps the layout it comes with. */
object DspAdvisorHandler {
    fun calcInOutTensorInfos(d: JFlnDesc) = JInOutTensorInfos(
        true, "",
        d.inputEdges.map { it.second.copy(serializationInfos = listOf(it.second.si)) },
        d.outputEdges.map { it.second },
    )
}

/** The fusion rules. */
object FlnFusionAdvisorHandler {
    /** The residual must be a tensor of the conv's shape that is computed, not a constant. */
    @Suppress("UNUSED_PARAMETER")
    fun addResidual(
        layerTypes: List<String>, convOut: JTensorInfo, reluOut: Optional<JTensorInfo>, addOut: JTensorInfo, addIn: JTensorInfo,
        addInFromConst: Boolean, rh: Int, rw: Int,
    ) = addIn.shape == convOut.shape && !addInFromConst

    /** Every activation may be fused. */
    @Suppress("UNUSED_PARAMETER")
    fun nonLinearActivation(actOut: JTensorInfo) = true
}
