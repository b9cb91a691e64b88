// Stand-in for the outside uni.model library: typed keys into a layer and the layer builder.
package uni.model.model

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.ILayerExtra
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer

/** Op name and input port names of a layer class; every layer class's companion implements it. */
interface UniLayerProperties {
    val op: String
    val inputNames: List<String>
}

/**
 * A typed key into a layer. This base is an entry of the layer's extendedAttr, stored under [name];
 * [MetaField] and [AbstractCachedExtension] keep their value elsewhere.
 */
open class Property<T, L>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    open fun valueFrom(l: L): T? = (l as UniLayer?)?.extendedAttr?.get(name) as T?
    fun of(l: L): T & Any = valueFrom(l) ?: throw NoSuchElementException("$name is not set in $l")
    operator fun invoke(l: L): T & Any = of(l)
    fun existsIn(l: L): Boolean = valueFrom(l) != null
    /** The extendedAttr entry holding [v]; none when [v] is null. */
    fun asAnyMap(v: T?): Map<String, Any> = if (v == null) emptyMap() else mapOf(name to v)
}

/** A constructor field of the layer, found by its parameter name. */
class MetaField<T, L>(fieldName: String) : Property<T, L>(fieldName) {
    @Suppress("UNCHECKED_CAST")
    override fun valueFrom(l: L): T? = (l as UniLayer?)?.fields?.get(name) as T?
}

/** A value cached in the layer's [UniLayer.extra], which is created on first use. */
abstract class AbstractCachedExtension<T, L : UniLayer, E : ILayerExtra>(name: String) : Property<T, L>(name) {
    abstract fun createExtra(layer: L): E
    abstract fun get(extra: E): T
    abstract fun set(extra: E, t: T)

    @Suppress("UNCHECKED_CAST")
    override fun valueFrom(l: L): T? = get(l.extra as E? ?: createExtra(l).also { l.extra = it })
}

val theName = MetaField<String, UniLayer>("name")
val theAttrs = MetaField<Map<String, Any>, UniLayer>("extendedAttr")
val theOutShapes = MetaField<List<Shape>, UniLayer>("outShapes")
val theOutDtypes = MetaField<List<Dtype>, UniLayer>("outDtypes")

/**
 * Rebuilds a layer of the same class with some fields or extended attributes changed. The new
 * layer starts without [UniLayer.extra].
 */
class LayerBuilder(private val layer: UniLayer) {
    private val fields = layer.fields.toMutableMap()

    fun change(p: Pair<Property<*, *>, Any?>) = apply { set(p.first, p.second) }
    fun <T> addNew(p: Property<T, *>, v: T) = apply { set(p, v) }
    fun remove(p: Property<*, *>) = apply { set(p, null) }
    fun build(): UniLayer = layer::class.construct(fields)

    /** Every field, every extended attribute and "extra". */
    @Suppress("UNCHECKED_CAST")
    fun asMap(): Map<String, Any?> = fields["extendedAttr"] as Map<String, Any> + fields + ("extra" to layer.extra)

    @Suppress("UNCHECKED_CAST")
    private fun set(p: Property<*, *>, v: Any?) {
        if (p is MetaField) {
            require(p.name in fields) { "${layer::class.simpleName} has no field ${p.name}" }
            fields[p.name] = v
        } else {
            val attrs = fields["extendedAttr"] as Map<String, Any>
            fields["extendedAttr"] = if (v == null) attrs - p.name else attrs + (p.name to v)
        }
    }
}

private val ctorFieldCache = ConcurrentHashMap<KClass<*>, List<Pair<KParameter, KProperty1<Any, *>>>>()

/** Primary constructor parameters with the same-named properties, as the file codec and layer equality use them. */
@Suppress("UNCHECKED_CAST")
internal fun KClass<*>.ctorFields() = ctorFieldCache.getOrPut(this) {
    (primaryConstructor?.parameters ?: emptyList()).map { p -> p to memberProperties.first { it.name == p.name } as KProperty1<Any, *> }
}

/** Calls the primary constructor with the [values] given by parameter name; absent optional ones keep their default. */
@Suppress("UNCHECKED_CAST")
internal fun <C : Any> KClass<C>.construct(values: Map<String, Any?>): C = primaryConstructor!!.let { c ->
    c.callBy(c.parameters.filter { it.name in values || !it.isOptional }.associateWith {
        require(it.name in values) { "$simpleName needs ${it.name}" }
        values[it.name]
    })
}
