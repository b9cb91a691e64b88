// Stand-in for the outside DSP memory-calculation API: the layers of an fln as it sees them.
package altair.dnn.convert.memcalc.api.layers

import altair.dnn.convert.memcalc.api.JWindowDesc

/** Equal when of one class with equal fields. */
open class JLayer(val name: String, val type: String) {
    protected open fun fields(): List<Any?> = listOf(name, type)
    override fun equals(other: Any?) = other is JLayer && other.javaClass == javaClass && other.fields() == fields()
    override fun hashCode() = fields().hashCode()
    override fun toString() = "${javaClass.simpleName}${fields()}"
}

open class JWindowedLayer(name: String, type: String, val win: JWindowDesc) : JLayer(name, type) {
    override fun fields() = super.fields() + win
}

class JConvLayer(name: String, type: String, win: JWindowDesc, val group: Int, val rate0: Int, val rate1: Int) : JWindowedLayer(name, type, win) {
    override fun fields() = super.fields() + listOf(group, rate0, rate1)
}

class JConv2DTransposeLayer(name: String, type: String, win: JWindowDesc, val sh: Int, val sw: Int, val outPH: Int, val outPW: Int) :
    JWindowedLayer(name, type, win) {
    override fun fields() = super.fields() + listOf(sh, sw, outPH, outPW)
}

class JLayerNormLayer(name: String, type: String, val numGroups: Int) : JLayer(name, type) {
    override fun fields() = super.fields() + numGroups
}

class JAxesLayer(name: String, type: String, val dims: List<Int>) : JLayer(name, type) {
    override fun fields() = super.fields() + listOf(dims)
}

class JAxisLayer(name: String, type: String, val dim: Int) : JLayer(name, type) {
    override fun fields() = super.fields() + dim
}

class JResizeBilinearLayer(name: String, type: String, val option: Boolean) : JLayer(name, type) {
    override fun fields() = super.fields() + option
}

/** A constant with the layers that read it. */
class JConstLayer(name: String, type: String, val consumers: List<JLayer>?) : JLayer(name, type) {
    override fun fields() = super.fields() + listOf(consumers)
}
