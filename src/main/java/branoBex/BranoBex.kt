/*
 * Helpers that convert layers to and from the BranoBex form and compare models by content. The
 * compareIntrinsic overloads descend from model to graph to layer, and at each level they stop at
 * the first difference.
 */
package branoBex

import graph.NnEdge
import graph.NnGraph
import dorsaTo.DorsaTo
import uni.model.model.LayerBuilder
import uni.model.model.theAttrs
import uni.model.model.theName
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni_extensions.ExtendedProperties
import uni_extensions.common.FeSerializationInfo

/**
 * Keys dropped before comparing layers, so layers that differ only in these bookkeeping fields
 * still count as equal.
 */
private val ignoreKeys = setOf(
    "extra",
    "extendedAttr",
    "history",
    "outShapes",
    "breadcrumbs",
    theTensorDesc.name
)

val UniLayer.inTensorDescs: List<TensorDesc>
    get() = theTensorDesc.of(this)

fun <L : UniLayer> L.withName(newName: String): L =
    LayerBuilder(this).change(theName to newName).build() as L

fun Map<String, String>.batchRemoved() = get(ExtendedProperties.batchRemovedStr)?.toBoolean() ?: false

fun UniLayer.toBranoBex(uniInEdges: List<NnEdge>, layerCache: Map<UniLayer, UniLayer>, graphMetadata: Map<String, String>): UniLayer {
    // Only a placeholder that lacks serialization info is rebuilt, so repeated calls add nothing.
    return if (this is UniLayerPlaceholder && !ExtendedProperties.theActualSerializationInfo.existsIn(this))
        LayerBuilder(this).addNew(ExtendedProperties.theActualSerializationInfo, FeSerializationInfo.empty).build()
    else this
}

/**
 * True when each entry also appears in other with an equal value; an empty map always qualifies.
 */
private fun <K, V> Map<K, V>.isSubMap(other: Map<K, V>) = all {
    if (it.key !in other)
        false
    else it.value == other[it.key]
}

fun UniLayer.toUniLayer(): UniLayer {
    val attrs = extra?.toAttr()
    // Rebuilds only when extra adds or changes an attribute. For example, attrs {a=1} against
    // {a=1,b=2} returns this unchanged. Where keys overlap, values from attrs win.
    return if (attrs != null && !attrs.isSubMap(extendedAttr)) {
        val newAttrs = extendedAttr + attrs
        val b = LayerBuilder(this)
            .change(theAttrs to newAttrs)
        b.build()
    } else this
}

fun UniLayer.getOrCreateExtra(): BranoBexExtra {
    if (extra !is BranoBexExtra) {
        // Built once through the layer's handler and filled from its attributes; later calls reuse
        // it.
        extra = BranoBexHandlerBase.handler(this).createExtra()
        (extra as BranoBexExtra).loadFromAttrs(this)
    }
    return extra as BranoBexExtra
}

fun compareIntrinsic(x: UniLayer, y: UniLayer): Boolean {
    return run {
        val xItems = LayerBuilder(x).asMap().filterKeys { it !in ignoreKeys }
        val yItems = LayerBuilder(y).asMap().filterKeys { it !in ignoreKeys }
        xItems == yItems
    }
}

fun compareIntrinsic(x: DorsaTo, y: DorsaTo): Boolean {
    val xGraphs = x.nnGraphs.associateBy { it.gid }
    val yGraphs = y.nnGraphs.associateBy { it.gid }
    // Graphs are paired by gid; if the sets of gids differ, no graph is compared.
    if (xGraphs.keys != yGraphs.keys) return false

    return xGraphs.keys.all { compareIntrinsic(xGraphs[it]!!, yGraphs[it]!!) }
}

fun compareIntrinsic(x: NnGraph, y: NnGraph): Boolean {
    val xLayers = x.nodes.associateBy { it.name }
    val yLayers = y.nodes.associateBy { it.name }
    val xNodeNames = xLayers.keys.sorted()
    val yNodeNames = yLayers.keys.sorted()
    // With duplicate node names, associateBy keeps the last node.
    if (yNodeNames != xNodeNames) return false
    xNodeNames.forEach { name ->
        if (!compareIntrinsic(xLayers[name]!!, yLayers[name]!!))
            return false
    }
    // Edges are compared as sets of name and index strings, so their order and any duplicates are
    // ignored.
    val xEdges =
        x.edges.map { "${it.from.name}^${it.fromIndex}-${it.to.name}^${it.toIndex}}" }.toSet()
    val yEdges =
        y.edges.map { "${it.from.name}^${it.fromIndex}-${it.to.name}^${it.toIndex}}" }.toSet()
    if (xEdges != yEdges)
        return false
    return true
}
