// Stand-in for the outside uni_extensions library: small helpers, the tensor memory layout, breadcrumbs and exit codes.
package uni_extensions.common

import sdsplogger.ErrorCode
import uni.model.model.uni.layer.UniLayer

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

/**
 * Which layer of the original model a layer stands for ([id]), and whether it was fused into
 * another, changed or removed.
 */
data class FeBreadcrumbs(val id: String, val fused: Boolean = false, val isModified: Boolean = false, val isRemoved: Boolean = false) {
    companion object {
        val empty = FeBreadcrumbs("")
    }
}

/** The op name a layer is known by in the fusion table. */
object OpMatcher {
    fun scalaOp(l: UniLayer) = l.op
    fun getKind(l: UniLayer) = l.op
}

object ExitCodes {
    val ConversionError = ErrorCode.of(1, "CONV")
    val ReplacerError = ErrorCode.of(1, "REPL")
    val VerificationError = ErrorCode.of(1, "VERIF")
    val FlnModelError = ErrorCode.of(1, "FLNM")
    val LinkerError = ErrorCode.of(1, "LINK")
    val InsufficientMemory = ErrorCode.of(1, "ISM")
}
