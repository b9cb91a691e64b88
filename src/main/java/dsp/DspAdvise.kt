package dsp

import altair.dnn.convert.memcalc.api.JFlnDesc
import altair.dnn.convert.memcalc.api.JInOutTensorInfos
import altair.dnn.convert.memcalc.api.JQinfo
import altair.dnn.convert.memcalc.api.JSerializationInfo
import altair.dnn.convert.memcalc.api.JTensorInfo

import execution_model.TensorId

import uni.model.model.uni.layer.UniLayer

import uni_extensions.common.FeSerializationInfo

/** One fln as the DSP advisor sees it. */
interface DspFlnAdvise {
    fun flnName(): String
    fun buildJFlnDesc(): JFlnDesc

    companion object {
        /** The q-types the advisor gives the fln's inputs and outputs. */
        fun dspQInfos(a: DspFlnAdvise): DspQTypeInfo =
            DspAdvisorHandler.calcInOutTensorInfos(a.buildJFlnDesc()).let { r ->
                DspQTypeInfo(r.inTensorInfos.map { it.q }, r.outTensorInfos.map { it.q })
            }
    }
}

data class DspQTypeInfo(val inputs: List<JQinfo>, val outputs: List<JQinfo>)

interface QInfoNetAdvisor {
    val dspQInfoByNodeName: Map<String, DspQTypeInfo>
}

interface MemInfoNetAdvisor<L> {
    fun dspMemInfos(): DspMemInfos
}

/** Memory and q-type advice for a whole net. */
interface NetAdvisor {
    fun infosForTesting(): DspMemInfos
    fun expectedInSerializationInfo(): Map<TensorId, List<FeSerializationInfo>>
    fun memInfos(): Map<TensorId, DspTensorMemInfo>
    fun qTypeInfos(): Map<String, DspQTypeInfo>

    companion object {
        /** One line per difference; a key that only one advisor has gives a "WARN" line. */
        fun compare(a: NetAdvisor, b: NetAdvisor): List<String> =
            diff("memInfo", a.memInfos(), b.memInfos()) + diff("qTypeInfo", a.qTypeInfos(), b.qTypeInfos()) +
                diff("expectedInSerializationInfo", a.expectedInSerializationInfo(), b.expectedInSerializationInfo())

        private fun <K, V> diff(what: String, a: Map<K, V>, b: Map<K, V>) = (a.keys + b.keys).mapNotNull { k ->
            when {
                k !in b -> "WARN $what of $k only in the first advisor"
                k !in a -> "WARN $what of $k only in the second advisor"
                a[k] != b[k] -> "$what of $k differs: ${a[k]} != ${b[k]}"
                else -> null
            }
        }
    }
}

/** The memory advice of the flns added so far, by tensor. */
class DspMemInfos private constructor() {
    private val byTensor = LinkedHashMap<TensorId, DspTensorMemInfo>()

    fun add(m: DspMemOfFln<UniLayer>) = byTensor.putAll(m.mems)
    fun getMemByTensor(tid: TensorId) = byTensor[tid]
    fun allTensorMems(): Map<TensorId, DspTensorMemInfo> = byTensor

    companion object {
        fun empty() = DspMemInfos()
    }
}

/** The memory advice for one fln: its outputs' tensors, as the advisor answered. */
data class DspMemOfFln<L>(
    val jFlnDesc: JFlnDesc, val mems: Map<TensorId, DspTensorMemInfo>, val outTensorInfos: List<JTensorInfo>,
    val diagnostics: List<String>, val fln: L,
)

/** A tensor's layout and the bytes it takes in dynamic memory. */
data class DspTensorMemInfo(val si: FeSerializationInfo, val dynamicSize: Int) {
    fun withDynamicSize(n: Int) = copy(dynamicSize = n)
    fun withSi(si: FeSerializationInfo) = copy(si = si)

    companion object {
        val empty = DspTensorMemInfo(FeSerializationInfo.empty, 0)

        /** Each axis with its padding, times the bytes of one element. */
        @Suppress("UNUSED_PARAMETER")
        fun of(tid: TensorId, info: JTensorInfo): DspTensorMemInfo {
            val si = info.si.toFeSerializationInfo()
            val elements = info.shape.withIndex().fold(1) { n, (i, d) -> n * (d + (si.axisInfo.getOrNull(i)?.let { it.prePad + it.postPad } ?: 0)) }
            return DspTensorMemInfo(si, elements * ((info.q.nbits + 7) / 8))
        }
    }
}

object DspInfoDiagnostics {
    fun diagnostics(r: JInOutTensorInfos) = listOfNotNull(r.message.ifEmpty { null })
}

fun JSerializationInfo.toFeSerializationInfo() =
    FeSerializationInfo(axisInfo.map { FeSerializationInfo.AxisInfo(it.order, it.prePad, it.postPad) }, simdAxis.orElse(null))
