/*
 * Converts between uni-model and NnGraph forms. fromUniGraph walks a uni graph's layers, converts
 * each to a BranoBex layer, rewires its in-edges to the converted sources, and builds a checked
 * NnGraph. nnToUniModel goes the other way, generating a UniModel graph by graph.
 */
package dorsaTo

import branoBex.toBranoBex
import branoBex.toUniLayer

import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId

import kgraph.GraphSpecifics

import sdsplogger.orFail

import uni.model.generator.UniModelGenerator
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni.model.validation.ValidationCfg

object NnUtils {
    val config = ValidationCfg()
}

fun NnUtils.fromUniGraph(graph: UniGraph, spec: GraphSpecifics<NnGraph>, uniModelMetadata: Map<String, String>): NnGraph {
    val edges = graph.uniEdges.map { NnEdge(it.from, it.fromIndex, it.to, it.toIndex) }.toSet()
    // This unchecked graph only answers in-edge and ordering queries about the original layers.
    val nnGraph = NnGraph.unchecked(graph.layerNode.toSet(), edges)

    val layerCache = mutableMapOf<UniLayer, UniLayer>()
    val nnEdges = mutableSetOf<NnEdge>()

    // Each in-edge source is fetched from layerCache with getValue, which throws if that source
    // wasn't converted earlier, so sources must precede their consumers.
    orFail(nnGraph.isTopologicallyOrdered()) { "uni model ${graph.name} is not topologically ordered" }
    graph.layerNode.forEach { uniLayer ->
        val uniInEdges = nnGraph.inEdges(uniLayer)
        // toBranoBex also receives layerCache and may add entries; getOrPut keeps an existing entry
        // rather than converting twice.
        val newLayer = layerCache.getOrPut(uniLayer) {
            uniLayer.toBranoBex(uniInEdges, layerCache, graph.metadata)
        }
        val newEdges = uniInEdges.map {
            NnEdge(layerCache.getValue(it.from), it.fromIndex, newLayer, it.toIndex)
        }
        nnEdges.addAll(newEdges)
    }

    // Nodes keep the uni graph's layer order, and checked throws if validation with spec reports
    // errors.
    val newNodes = graph.layerNode.map { layerCache.getValue(it) }
    return NnGraph.checked(graph.gid(), newNodes.toSet(), nnEdges, spec)
}

fun UniGraph.gid() = NnGraphId(name, id, ordinal.toShort(), metadata)

/**
 * Wraps the single graph with empty metadata.
 */
fun NnUtils.nnToUniModel(nnGraph: NnGraph): UniModel = nnToUniModel(DorsaTo(nnGraph))

fun NnUtils.nnToUniModel(dorsaTo: DorsaTo): UniModel {
    val model = UniModelGenerator.generateModel(config, dorsaTo.metadata)

    dorsaTo.nnGraphs.forEach { graph ->
        UniModelGenerator.generateGraphInModel(model, graph.gid.name, graph.gid.id, graph.gid.ordinal.toInt(), graph.gid.metadata)
        // Each node is converted once, so the edges below reuse the same UniLayer instances that
        // were added to the model.
        val nToUniLayerMap = graph.nodes.map { it to it.toUniLayer() }.toMap()
        nToUniLayerMap.values.forEach { uniLayer ->
            UniModelGenerator.addLayerToGraphInModel(model, graph.gid.id, uniLayer)
        }
        graph.edges.forEach { e ->
            val f = nToUniLayerMap.getValue(e.from)
            val t = nToUniLayerMap.getValue(e.to)
            UniModelGenerator.addEdge(model, graph.gid.id, f, t, e.fromIndex, e.toIndex)
        }
    }

    return UniModelGenerator.build(model)
}
