// Stand-in for the outside DSP memory-calculation API: the value types it takes and gives.
package altair.dnn.convert.memcalc.api

import java.util.Optional

data class JPair<A, B>(val first: A, val second: B)

enum class JLayout { H_W_C, C_H_W }

/** Order and padding of one axis in memory. */
data class JAxisInfo(val order: Int, val prePad: Int, val postPad: Int)

data class JSerializationInfo(val simdAxis: Optional<Int>, val axisInfo: List<JAxisInfo>)

/** The quantisation of a tensor: sign, ranges' max magnitudes [mls], bits and the per-axis axis. */
class JQinfo(val type: JQInfoType, val mls: DoubleArray, val nbits: Int, val mlAxis: Int, val shapeType: JQinfoShapeType) {
    enum class JQInfoType { SIGNED, UNSIGNED, EMPTY }
    enum class JQinfoShapeType { PER_TENSOR, PER_AXIS, PER_ELEMENT, NA }

    private val key get() = listOf(type, mls.toList(), nbits, mlAxis, shapeType)
    override fun equals(other: Any?) = other is JQinfo && other.key == key
    override fun hashCode() = key.hashCode()
    override fun toString() = "JQinfo$key"
}

/** A tensor as the calculation sees it; [si] is its layout, [serializationInfos] the layouts it may take. */
data class JTensorInfo(val shape: List<Int>, val q: JQinfo, val serializationInfos: List<JSerializationInfo>, val si: JSerializationInfo)

data class JTensorDesc(
    val shape: List<Int>, val q: JQinfo, val serializationInfos: List<JSerializationInfo>, val si: JSerializationInfo,
    val layerType: String, val layout: JLayout,
)

/** Kernel, stride, padding and dilation of a window. */
data class JWindowDesc(val kh: Int, val kw: Int, val sh: Int, val sw: Int, val phBefore: Int, val phAfter: Int, val pwBefore: Int, val pwAfter: Int, val rh: Int, val rw: Int)

/** An edge between two flns, with the layers inside them that it really joins. */
data class JFlnEdge(
    val fromFln: String, val fromLayer: String, val fromIndex: Int, val fromType: String,
    val toFln: String, val toLayer: String, val toIndex: Int, val toType: String,
)

data class JLayerEdge(val from: String, val fromIndex: Int, val to: String, val toIndex: Int)

/** One fln: its tensors, layers and inner edges, and the tensors on its outside edges. */
data class JFlnDesc(
    val id: String, val significantLayerType: List<String>, val inputs: List<JTensorDesc>, val outputs: List<JTensorDesc>,
    val axes: Optional<List<Int>>, val window: Optional<JWindowDesc>, val layers: List<altair.dnn.convert.memcalc.api.layers.JLayer>,
    val edges: List<JLayerEdge>, val inputEdges: List<JPair<JFlnEdge, JTensorInfo>>, val outputEdges: List<JPair<List<JFlnEdge>, JTensorInfo>>,
)

/** The calculation's answer for one fln. */
data class JInOutTensorInfos(val isValid: Boolean, val message: String, val inTensorInfos: List<JTensorInfo>, val outTensorInfos: List<JTensorInfo>)
