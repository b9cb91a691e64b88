// Stand-in for the outside uni.model library: the layer base class and its support types.
package uni.model.model.uni.layer

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.ctorFields

/**
 * A layer. Its constructor parameters are its fields: two layers are equal when they are of one
 * class and their fields are equal. [extra] is side data that takes no part in this.
 */
abstract class UniLayer(
    val name: String,
    val outShapes: List<Shape>,
    val outDtypes: List<Dtype>,
    val history: List<String>,
    val extendedAttr: Map<String, Any>,
) {
    var extra: ILayerExtra? = null
    val op: String get() = kind.op
    open val validInputRange: IntRange get() = kind.inputs
    open val validOutputRange: IntRange get() = 1..1

    internal val fields: Map<String, Any?> by lazy { this::class.ctorFields().associate { (p, f) -> p.name!! to f.get(this) } }
    private val kind get() = kinds.getOrPut(this::class) { this::class.companionObjectInstance as LayerKind }

    override fun equals(other: Any?) = other is UniLayer && other::class == this::class && other.fields == fields
    override fun hashCode() = fields.hashCode()
    override fun toString() = "${this::class.simpleName}$fields"
}

private val kinds = ConcurrentHashMap<KClass<*>, LayerKind>()

/** The companion of a layer class: op name, input port names and how many inputs may be connected. */
open class LayerKind(override val op: String, vararg names: String, val inputs: IntRange = names.size..names.size) :
    UniLayerProperties {
    override val inputNames = names.toList()
}

/** Per-layer side data; [toAttr] gives the entries it adds to extendedAttr. */
interface ILayerExtra {
    fun toAttr(): Map<String, Any>
}

data class Shape(val elements: List<Int>) : Iterable<Int> by elements {
    val rank get() = elements.size
    fun product() = elements.fold(1) { p, e -> p * e }
    /** Drops dimension [dim]. */
    fun reduceDim(dim: Int) = Shape(elements.filterIndexed { i, _ -> i != dim })
    fun removeLeadingOnes() = Shape(elements.dropWhile { it == 1 })
    /** Pads with leading ones up to [rank]. */
    fun stretchLeft(rank: Int) = Shape(List(rank - this.rank) { 1 } + elements)
    override fun toString() = elements.toString()
}

val EmptyShape = Shape(emptyList())
fun shapeOf(elements: List<Int>) = Shape(elements)
/** The flag is a hint of the outside library that this stand-in does not need. */
fun shapeOf(elements: List<Int>, @Suppress("UNUSED_PARAMETER") flag: Boolean) = Shape(elements)
fun shapeOf(elements: IntArray) = Shape(elements.toList())
@JvmName("shapeOfVararg")
fun shapeOf(vararg elements: Int) = Shape(elements.toList())

data class TensorDesc(val shape: Shape, val qtype: Dtype)

/** Axis meanings of a tensor: H, W, C for activations; H, W, CI, CO for weights. */
enum class Semantic { H, W, C, CI, CO }

data class Layout(val semantics: List<Semantic>) {
    constructor(semantics: Array<Semantic>) : this(semantics.toList())
}

enum class DataFormat { HWC, CHW }
enum class PlaceholderDtype { INT8, UINT8, FLOAT32 }
enum class ResizeMethod { BILINEAR, NEAREST }
