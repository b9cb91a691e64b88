// Stand-in for the outside uni_extensions library: the quantisation view of a dtype and its factories.
package uni_extensions.common

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import uni.model.model.accuracy.*

enum class QtypeSignedness {
    QtypeSigned, QtypeUnsigned, QtypeFloat;

    companion object {
        fun of(signed: Boolean) = if (signed) QtypeSigned else QtypeUnsigned
    }
}

/**
 * A dtype seen as its ranges' max magnitudes [ml] ("ml"): a signed range is [-ml, ml], an unsigned
 * one [0, ml]. [mlAxis] is the axis of a per-axis type, -1 otherwise.
 */
class Xtype(val uniDtype: Dtype) {
    val isFloat get() = uniDtype is Dfloat
    val sign get() = uniDtype.signedness()
    val nbits get() = uniDtype.valueNBits
    val ml get() = uniDtype.minMaxList().map { max(abs(it.min), abs(it.max)) }
    val mlAxis get() = (uniDtype as? QtypePerAxis)?.axis ?: -1
    fun ml0() = ml.first()

    companion object {
        /** The least and greatest ml a range may have. */
        val MIN_ML = 2f.pow(-31)
        val MAX_ML = 2f.pow(31)

        /**
         * A float type for [QtypeSignedness.QtypeFloat]; per axis when [mlAxis] >= 0, per tensor for one ml, else per
         * element. A type without ranges (from a float) gets the widest one.
         */
        fun fromSignedness(s: QtypeSignedness, ml: List<Float>, mlAxis: Int, nBits: Int): Xtype {
            val mms = ml.ifEmpty { listOf(MAX_ML) }.map { if (s == QtypeSignedness.QtypeSigned) minMaxSigned(it) else QuantUtilsKotlin.minMaxUnsigned(it) }
            return Xtype(when {
                s == QtypeSignedness.QtypeFloat -> Dfloat
                mlAxis >= 0 -> QtypePerAxis(nBits, mms, mlAxis)
                mms.size == 1 -> QtypePerTensor(nBits, mms.single())
                else -> QtypePerElement(nBits, mms)
            })
        }
    }
}

object QuantUtilsKotlin {
    /** Integers: with ml 2^(n-1) over n bits each step is 1. */
    val signedInt16 = signedPerTensor(16, 2f.pow(15))
    val signedInt32 = signedPerTensor(32, 2f.pow(31))
    fun minMaxSigned(ml: Float) = MinMaxOpenEnded(-ml, ml)
    fun minMaxUnsigned(ml: Float) = MinMaxOpenEnded(0f, ml)
    fun signedPerTensor(nBits: Int, ml: Float): Dtype = QtypePerTensor(nBits, minMaxSigned(ml))
    /** The power of two that covers both ends of the range. */
    fun calcMlByMinMax(min: Float, max: Float) = 2f.pow(ceil(log2(max(abs(min), abs(max)))))
}

val signedInt32 get() = QuantUtilsKotlin.signedInt32
fun minMaxSigned(ml: Float) = QuantUtilsKotlin.minMaxSigned(ml)
fun signedPerTensor(nBits: Int, ml: Float) = QuantUtilsKotlin.signedPerTensor(nBits, ml)

/** The ranges of a quantised type; none for float and lookup-table types. */
fun Dtype.minMaxList(): List<MinMaxOpenEnded> = when (this) {
    is QtypePerTensor -> listOf(minMax)
    is QtypePerAxis -> minMaxes
    is QtypePerElement -> minMaxes
    else -> emptyList()
}

@JvmName("minMaxListOf")
fun minMaxList(d: Dtype) = d.minMaxList()

fun isSigned(mms: List<MinMaxOpenEnded>) = mms.any { it.min < 0 }
val Qtype.isSigned get() = isSigned(minMaxList())
fun Dtype.signedness() = if (this is Dfloat) QtypeSignedness.QtypeFloat else QtypeSignedness.of(isSigned(minMaxList()))

/** The same kind and sign over the ranges [ml]. */
fun Dtype.withMl(ml: List<Float>) = Xtype.fromSignedness(signedness(), ml, Xtype(this).mlAxis, valueNBits).uniDtype
fun Dtype.withMlAxis(axis: Int) = Xtype.fromSignedness(signedness(), Xtype(this).ml, axis, valueNBits).uniDtype
fun Dtype.withNBits(n: Int) = Xtype(this).let { Xtype.fromSignedness(it.sign, it.ml, it.mlAxis, n).uniDtype }
fun Dtype.withSignedness(s: QtypeSignedness) = Xtype(this).let { Xtype.fromSignedness(s, it.ml, it.mlAxis, it.nbits).uniDtype }
fun Dtype.withMinMax(mm: List<MinMaxOpenEnded>): Dtype = when (this) {
    is QtypePerTensor -> copy(minMax = mm.single())
    is QtypePerAxis -> copy(minMaxes = mm)
    is QtypePerElement -> copy(minMaxes = mm)
    else -> this
}
