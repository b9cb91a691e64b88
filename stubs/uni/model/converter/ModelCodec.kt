// Stand-in for the outside uni.model library: the JSON codec of the model file (see README.md).
package uni.model.converter

import kotlin.reflect.KClass
import kotlin.reflect.KType
import graph.NnEdge
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.GraphFragment
import kgraph.replacer.InsertedGraph
import kotlin.reflect.full.isSubclassOf
import kotlinx.serialization.json.*
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.construct
import uni.model.model.ctorFields
import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.Semantic
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst

/**
 * Layers are JSON objects of their constructor fields plus "op" (or "class" for layer classes of
 * other packages). A field is written as its declared type allows: numbers, strings, enum names,
 * shapes and layouts as arrays, pairs as two-element arrays; a value whose class is not the
 * declared one (a Dtype, or any value in extendedAttr) is an object of its constructor fields
 * with its class under "@type". The layers fused into one (a graph fragment) are written as
 * {"layers", "edges", "linksBefore", "linksAfter"}, ports as [layer, index].
 */
internal object ModelCodec {
    private val json = Json { prettyPrint = true; allowSpecialFloatingPointValues = true }
    private const val LAYERS = "uni.model.model.uni.layer."
    private const val DTYPES = "uni.model.model.accuracy."
    private const val TYPE = "@type"

    /** Pretty-printed, with each array that holds no array or object on one line. */
    fun write(m: UniModel, consts: MutableList<Float>?): String = json.encodeToString(JsonObject.serializer(), obj(
        "metadata" to enc(m.metadata, null),
        "graphs" to JsonArray(m.uniGraphs.map { g ->
            obj(
                "name" to JsonPrimitive(g.name), "id" to JsonPrimitive(g.id), "ordinal" to JsonPrimitive(g.ordinal),
                "metadata" to enc(g.metadata, null),
                "layers" to JsonArray(g.layerNode.map { layer(it, consts) }),
                "edges" to JsonArray(g.uniEdges.map { e ->
                    JsonArray(listOf(JsonPrimitive(e.from.name), JsonPrimitive(e.fromIndex), JsonPrimitive(e.to.name), JsonPrimitive(e.toIndex)))
                }),
            )
        }),
    )).replace(Regex("""\[[^\[\]{}]*]""")) { it.value.replace(Regex("""\[\n\s*|\n\s*]""")) { m -> m.value.trim() }.replace(Regex(""",\n\s*"""), ", ") }

    fun read(text: String, c0: ConstData): UniModel = json.parseToJsonElement(text).jsonObject.let { m ->
        UniModel(m.getValue("graphs").jsonArray.map { it.jsonObject.let { g ->
            val layers = g.getValue("layers").jsonArray.map { layer(it.jsonObject, c0) }
            val byName = layers.associateBy { it.name }
            fun end(e: JsonElement): UniLayer = byName[e.jsonPrimitive.content] ?: error("edge end ${e.jsonPrimitive.content} is no layer of the graph")
            UniGraph(
                g.str("name"), g.str("id"), g.str("ordinal").toInt(), strings(g["metadata"]), layers,
                g.getValue("edges").jsonArray.map { e -> e.jsonArray.let { UniEdge(end(it[0]), it[1].i, end(it[2]), it[3].i) } },
            )
        } }, strings(m["metadata"]))
    }

    /** Extended attributes as JSON text, written as a layer's "extendedAttr" is, and read back. */
    fun attrsText(attrs: Map<String, Any>) = enc(attrs, null).toString()

    @Suppress("UNCHECKED_CAST")
    fun attrs(text: String) = dec(json.parseToJsonElement(text), null) as Map<String, Any>

    /** A layer as the model file writes it. */
    fun layerText(l: UniLayer) = layer(l, null).toString()

    private fun layer(l: UniLayer, consts: MutableList<Float>?): JsonObject {
        val kind = if (l::class.qualifiedName!!.startsWith(LAYERS)) "op" to JsonPrimitive(l.op) else "class" to JsonPrimitive(l::class.qualifiedName)
        return JsonObject(mapOf(kind) + l::class.ctorFields().associate { (p, f) ->
            p.name!! to if (l is UniLayerConst && p.name == "floatData" && consts != null) {
                obj("c0" to JsonPrimitive(consts.size), "size" to JsonPrimitive(l.floatData.size)).also { consts += l.floatData }
            } else enc(f.get(l), p.type)
        })
    }

    private fun layer(o: JsonObject, c0: ConstData): UniLayer {
        val c = Class.forName(o["class"]?.jsonPrimitive?.content ?: (LAYERS + "UniLayer" + o.str("op"))).kotlin
        return c.construct(c.ctorFields().filter { it.first.name in o }.associate { (p, _) ->
            val e = o.getValue(p.name!!)
            p.name!! to if (p.name == "floatData" && e is JsonObject) List(e["size"]!!.i) { c0().get(e["c0"]!!.i + it) } else dec(e, p.type)
        }) as UniLayer
    }

    private fun enc(v: Any?, t: KType?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Enum<*> -> JsonPrimitive(v.name)
        is Collection<*> -> JsonArray(v.map { enc(it, t.arg(0)) })
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to enc(it.value, t.arg(1)) })
        is GraphFragment<*, *> -> obj(
            "layers" to JsonArray(v.nodes().map { layer(it as UniLayer, null) }),
            "edges" to JsonArray(v.edges().map { e -> (e as NnEdge).let { enc(listOf(it.from.name, it.fromIndex, it.to.name, it.toIndex), null) } }),
            "linksBefore" to enc(v.linksBefore.map { listOf((it.node as UniLayer).name, it.index) }, null),
            "linksAfter" to enc(v.linksAfter.map { listOf((it.node as UniLayer).name, it.index) }, null),
        )
        else -> if (v::class != t?.classifier) {
            JsonObject(mapOf(TYPE to JsonPrimitive(v::class.qualifiedName!!.removePrefix(DTYPES))) + fields(v))
        } else when (v) {
            is Shape -> enc(v.elements, null)
            is Layout -> enc(v.semantics, null)
            is Pair<*, *> -> JsonArray(listOf(enc(v.first, t.arg(0)), enc(v.second, t.arg(1))))
            else -> JsonObject(fields(v))
        }
    }

    private fun fields(v: Any) = v::class.ctorFields().associate { (p, f) -> p.name!! to enc(f.get(v), p.type) }

    private fun dec(e: JsonElement, t: KType?): Any? {
        val c = t?.classifier as? KClass<*> ?: Any::class
        return when {
            e is JsonNull -> null
            e is JsonObject && (TYPE in e || c == Any::class) -> decObj(e, c)
            c == Any::class -> if (e is JsonArray) e.map { dec(it, null) } else e.jsonPrimitive.let {
                if (it.isString) it.content else it.booleanOrNull ?: it.intOrNull ?: it.longOrNull ?: it.float
            }
            c == Int::class -> e.i
            c == Long::class -> e.jsonPrimitive.long
            c == Float::class -> e.jsonPrimitive.float
            c == Double::class -> e.jsonPrimitive.double
            c == Boolean::class -> e.jsonPrimitive.boolean
            c == String::class -> e.jsonPrimitive.content
            c.isSubclassOf(Enum::class) -> c.java.enumConstants.first { (it as Enum<*>).name == e.jsonPrimitive.content }
            c == Shape::class -> Shape(e.jsonArray.map { it.i })
            c == Layout::class -> Layout(e.jsonArray.map { Semantic.valueOf(it.jsonPrimitive.content) })
            c == Pair::class -> e.jsonArray.let { Pair(dec(it[0], t.arg(0)), dec(it[1], t.arg(1))) }
            c.isSubclassOf(Set::class) -> e.jsonArray.map { dec(it, t.arg(0)) }.toSet()
            c.isSubclassOf(Collection::class) -> e.jsonArray.map { dec(it, t.arg(0)) }
            c.isSubclassOf(Map::class) -> e.jsonObject.mapValues { dec(it.value, t.arg(1)) }
            c == GraphFragment::class -> e.jsonObject.let { o ->
                val byName = o.getValue("layers").jsonArray.map { layer(it.jsonObject) { error("no const data in a fused layer") } }.associateBy { it.name }
                fun ports(key: String) = o.getValue(key).jsonArray.map { p -> p.jsonArray.let { byName.getValue(it[0].jsonPrimitive.content) to it[1].i } }
                InsertedGraph(byName.values, o.getValue("edges").jsonArray.map { d -> d.jsonArray.let {
                    NnEdge(byName.getValue(it[0].jsonPrimitive.content), it[1].i, byName.getValue(it[2].jsonPrimitive.content), it[3].i)
                } }, ports("linksBefore").map { EdgeEndpoint(it.first, it.second) }, ports("linksAfter").map { EdgeStartpoint(it.first, it.second) })
            }
            else -> decObj(e.jsonObject, c)
        }
    }

    /** An object under "@type", or of class [c]; a plain map when neither names a class. */
    private fun decObj(o: JsonObject, c: KClass<*>): Any {
        val k = o[TYPE]?.jsonPrimitive?.content?.let { Class.forName(if ('.' in it) it else DTYPES + it).kotlin } ?: c
        if (k == Any::class) return o.mapValues { dec(it.value, null) }
        return k.objectInstance ?: k.construct(k.ctorFields().filter { it.first.name in o }.associate { (p, _) -> p.name!! to dec(o.getValue(p.name!!), p.type) })
    }

    private fun KType?.arg(i: Int) = this?.arguments?.getOrNull(i)?.type
    private val JsonElement.i: Int get() = jsonPrimitive.int
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content ?: error("model file: no \"$key\" in $this")
    private fun strings(e: JsonElement?) = e?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
    private fun obj(vararg p: Pair<String, JsonElement>) = JsonObject(mapOf(*p))
}
