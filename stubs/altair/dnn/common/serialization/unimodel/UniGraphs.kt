// Stand-in for the outside altair serialisation library: layer nets to models and back.
package altair.dnn.common.serialization.unimodel

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import branoBex.OutShapesCalculation
import branoBex.batchRemoved
import java.util.IdentityHashMap
import uni.model.converter.ModelCodec
import uni.model.model.LayerBuilder
import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.theAttrs
import uni.model.model.theOutShapes
import uni.model.model.uni.layer.UniLayer

object UniGraphBuilder {
    fun layerNetToUniModel(net: LayerNet) = layerNetToUniModel(net, net.graph.ordinal, false, emptyMap(), emptyMap())

    /**
     * The net's graph as graph [ordinal] of a model, [extraMetaData] added to its metadata. With
     * [withData], a layer's entry of [data] (extended attributes as JSON text, see AllocatorHelper)
     * joins its extended attributes.
     */
    fun layerNetToUniModel(net: LayerNet, ordinal: Int, withData: Boolean, extraMetaData: Map<String, String>, data: Map<String, String>): UniModel {
        val g = net.graph.mapLayers { l, _ ->
            data[l.name]?.takeIf { withData }?.let { LayerBuilder(l).change(theAttrs to l.extendedAttr + ModelCodec.attrs(it)).build() } ?: l
        }
        return UniModel(listOf(g.copy(ordinal = ordinal, metadata = g.metadata + extraMetaData)), net.modelMetadata)
    }

    fun flnNetToLayerNet(net: FlnNet) = net.layerNet
}

object UniGraphLoader {
    /** The layer net of [g]; as the layer net does, it works out the output shapes a layer that feeds others lacks. */
    fun loadUniGraph(g: UniGraph) = LayerNet(g.mapLayers { l, inShapes ->
        if (l.outShapes.isNotEmpty() || g.uniEdges.none { it.from === l }) l
        else LayerBuilder(l).change(theOutShapes to OutShapesCalculation.calc(l, inShapes(), g.metadata.batchRemoved())).build()
    })
}

/** The graph with each layer, in order, made anew by [f] from it and its inputs' shapes (as made anew). */
private fun UniGraph.mapLayers(f: (UniLayer, () -> List<uni.model.model.uni.layer.Shape>) -> UniLayer): UniGraph {
    val made = IdentityHashMap<UniLayer, UniLayer>()
    layerNode.forEach { l ->
        made[l] = f(l) { uniEdges.filter { it.to === l }.sortedBy { it.toIndex }.map { made.getValue(it.from).outShapes[it.fromIndex] } }
    }
    return copy(layerNode = layerNode.map(made::getValue), uniEdges = uniEdges.map { UniEdge(made.getValue(it.from), it.fromIndex, made.getValue(it.to), it.toIndex) })
}
