// Stand-in for the outside uni_extensions library: small helpers and the tensor memory layout.
package uni_extensions.common

object Utils {
    fun fixIf(v: Int, cond: Boolean, f: (Int) -> Int) = if (cond) f(v) else v

    /** One item per [key], the least by [order] when several share it; keys in first-seen order. */
    fun <T, K, R : Comparable<R>> fixedDistinct(items: List<T>, key: (T) -> K, order: (T) -> R) =
        items.groupBy(key).values.map { it.minBy(order) }
}

/** Memory layout of a tensor: per axis its order and padding, and the SIMD axis if any. */
data class FeSerializationInfo(val axisInfo: List<AxisInfo>, val simdAxis: Int?) {
    data class AxisInfo(val order: Int, val prePad: Int, val postPad: Int)

    companion object {
        val empty = FeSerializationInfo(emptyList(), null)
    }
}
