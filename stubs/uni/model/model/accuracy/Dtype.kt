// Stand-in for the outside uni.model library: element types of tensors.
package uni.model.model.accuracy

/** Element type of a tensor: float, or quantised to [valueNBits] bits over given ranges. */
sealed class Dtype {
    abstract val valueNBits: Int
}

/** Float, not yet quantised. */
data object Dfloat : Dtype() {
    override val valueNBits get() = 32
}

sealed class Qtype : Dtype()

/** One range for the whole tensor. */
data class QtypePerTensor(val nBits: Int, val minMax: MinMaxOpenEnded) : Qtype() {
    override val valueNBits get() = nBits
}

/** One range per index along [axis]. */
data class QtypePerAxis(val nBits: Int, val minMaxes: List<MinMaxOpenEnded>, val axis: Int) : Qtype() {
    override val valueNBits get() = nBits
}

/** One range per element. */
data class QtypePerElement(val nBits: Int, val minMaxes: List<MinMaxOpenEnded>) : Qtype() {
    override val valueNBits get() = nBits
}

/** Lookup-table types, per tensor and per axis. */
data class LutPerTensor(val nBits: Int) : Dtype() {
    override val valueNBits get() = nBits
}

data class LutPerAxis(val nBits: Int, val axis: Int) : Dtype() {
    override val valueNBits get() = nBits
}

data class MinMaxOpenEnded(val min: Float, val max: Float)
