package ta

import com.google.common.graph.Graph
import com.google.common.graph.Traverser
import java.io.File
import kotlinx.serialization.json.Json

/**
 * One network of the tiling data as a graph in which every FLN points at its output tensors and
 * every tensor at the FLNs that read it. Output k of FLN "conv" is the tensor "conv: k", the name
 * its consumers give in their inputs; an input that no FLN produces becomes a tensor without
 * producer.
 */
class NeuralNetwork(val name: String, val ordinal: Short, data: NetworkTilingData) {
    /** Constants are in static memory and no part of a tiling: their FLNs are left out, their tensors have no producer. */
    private val elements = data.schedule.filterNot { it.isConst }
    val flnSchedule: List<Fln> = elements.mapIndexed { i, e ->
        Fln(e.id, e.isTileable, i, e.id, e.insideLayerIds.firstOrNull() ?: e.id, e.insideLayerIds.lastOrNull() ?: e.id)
    }
    private val graph: Graph<LayerOrTensor>

    init {
        val builder = BiGraphBuilder()
        val tensors = mutableMapOf<String, Tensor>()
        elements.zip(flnSchedule).forEach { (e, fln) ->
            builder.addLayer(fln)
            e.outputShapes.forEachIndexed { k, shape ->
                val tensor = Tensor("${e.id}: $k", shape, e.outputStaticSizes.getOrElse(k) { 0 },
                    e.outputDynamicSizes.getOrElse(k) { shape.fold(1) { a, b -> a * b } })
                tensors[tensor.name] = tensor
                builder.addEdge(fln, tensor)
            }
        }
        elements.zip(flnSchedule).forEach { (e, fln) ->
            e.inputs.forEach { builder.addEdge(tensors.getOrPut(it) { Tensor(it, emptyList(), 0, 0) }, fln) }
        }
        graph = builder.build()
    }

    val memoryNeeded: Map<Fln, MemoryUsage> by lazy { findMemoryNeededPerLayer(this) }

    fun getGraph(): Graph<LayerOrTensor> = graph

    fun nodes(): Set<LayerOrTensor> = graph.nodes()

    fun predecessors(fln: Fln): Set<Tensor> = graph.predecessors(fln).filterIsInstance<Tensor>().toSet()
    fun predecessors(tensor: Tensor): Set<Fln> = graph.predecessors(tensor).filterIsInstance<Fln>().toSet()
    fun successors(fln: Fln): Set<Tensor> = graph.successors(fln).filterIsInstance<Tensor>().toSet()
    fun successors(tensor: Tensor): Set<Fln> = graph.successors(tensor).filterIsInstance<Fln>().toSet()

    fun predecessorLayers(fln: Fln): Set<Fln> = predecessors(fln).flatMap { predecessors(it) }.toSet()
    fun successorLayers(fln: Fln): Set<Fln> = successors(fln).flatMap { successors(it) }.toSet()

    /** The FLNs before [fln], depth first, without [fln] itself. */
    fun ancestorsDfs(fln: Fln): Iterable<Fln> =
        Traverser.forGraph(::predecessorLayers).depthFirstPreOrder(fln).drop(1)

    /** The FLNs after [fln], depth first, without [fln] itself. */
    fun descendantsDfs(fln: Fln): Iterable<Fln> =
        Traverser.forGraph(::successorLayers).depthFirstPreOrder(fln).drop(1)

    fun visulaize2Json(path: String, dynamicMemorySize: Int) {
        File(path).writeText(Json.encodeToString(NeuralNetworkJson.serializer(), NeuralNetwork2JsonVis(this, dynamicMemorySize)))
    }
}
