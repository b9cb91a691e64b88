/*
 * Turns a list of scheduled NnGraph networks, plus chip memory figures, into one compact JSON
 * string of tiling data. exportNnGraph walks each graph's nodes in schedule order. Before that
 * walk it records, for every layer, the sorted distinct output indices that feed at least one
 * edge. For each node it then narrows the tensor-table entries and output allocations to those
 * consumed outputs and builds a JSON object through the private helpers. Network-level fields come
 * from chip memory arithmetic and from JSON text stored in the graph metadata, and no state is
 * kept between calls.
 */
package executable

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

import execution_model.RuntimeTensorTableEntryLike
import execution_model.TensorId
import execution_model.TensorTableEntry

import graph.NnGraph

import memory.ChipMemory

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerOutput

import uni_extensions.ExtendedProperties
import uni_extensions.common.OpMatcher
import uni_extensions.common.allocation.OutputAllocation
import uni_extensions.layers.UniLayerDevNull
import uni_extensions.layers.UniLayerFused

object TilingDataExporter {

    /**
     * Returns null instead of letting JsonSyntaxException escape when the text is not valid JSON.
     */
    private fun getJson(string : String) : JsonElement?{
        var jsonDict : JsonElement?
        try {
            jsonDict = JsonParser.parseString(string);
        } catch (e : JsonSyntaxException) {
            jsonDict = null
        }
        return jsonDict
    }

    // Inputs to the currNode, identified by the position of the edge's output index among the source node's used outputs
    private fun getInputs(node: UniLayer, graph: NnGraph, usedOutputs: Map<UniLayer, List<Int>>) : JsonArray {
        val retval = JsonArray()
        val inEdges = graph.inEdges(node)

        for (edge in inEdges) {
            val inputNode = edge.from
            val usedOuts = usedOutputs.getOrDefault(inputNode, emptyList())
            // Example: if the source's used outputs are [0, 2] and this edge leaves from index 2,
            // the entry is "src: 1". A source missing from the map gives an empty list, and
            // indexOf then yields -1.
            retval.add("${inputNode.name}: ${usedOuts.indexOf(edge.fromIndex)}")
        }
        return retval
    }

    private fun getOutputShapes(node: UniLayer, relevantOutIndices: Set<Int>) : JsonArray {
        val retval = JsonArray()
        // Keeps the original output order and drops unconsumed outputs, so a layer with three
        // outShapes and relevant indices {0, 2} emits shapes 0 and 2.
        val filterOutputShapes = node.outShapes.filterIndexed { idx, _ -> relevantOutIndices.contains(idx)}
        for (outputShape in filterOutputShapes) {
            val outputShapeRet = JsonArray()
            for (outputShapeElement in outputShape.elements) {
                outputShapeRet.add(outputShapeElement)
            }
            retval.add(outputShapeRet)
        }
        return retval
    }

    private fun getOutputDynamicSizes(
        tensorEntries : List<TensorTableEntry>?,
        outputSizes : List<OutputAllocation>?,
        relevantOutIndices: Set<Int>
    ) : JsonArray {
        val retval = JsonArray()
        // Tensor-table entries take priority over allocations. They are already filtered by tensor
        // id in exportNnGraph, so no index filter is applied to them here.
        if (tensorEntries != null) {
            for (tensorEntry in tensorEntries) {
                // Entries that are not RuntimeTensorTableEntryLike contribute 0.
                val dynamicSize: Int = if (tensorEntry is RuntimeTensorTableEntryLike)
                    tensorEntry.dynamicMemorySize
                else
                    0
                retval.add(dynamicSize)
            }
        }
        else if (outputSizes != null) {
            outputSizes.filterIndexed { idx, _ -> relevantOutIndices.contains(idx) }
                .forEach { outSize ->
                retval.add(outSize.dynamicMemory())
            }
        }
        else {
            // With neither source present, the array holds a single 0 whatever the node's output
            // count.
            retval.add(0)
        }
        return retval
    }

    private fun getOutputStaticSizes(
        tensorEntries : List<TensorTableEntry>?,
        outputSizes : List<OutputAllocation>?,
        relevantOutIndices : Set<Int>
    ) : JsonArray {
        val retval = JsonArray()
        // Uses the same source priority as getOutputDynamicSizes, reading staticMemorySize from
        // every pre-filtered entry.
        if (tensorEntries != null) {
            for (tensorEntry in tensorEntries) {
                val staticSize = tensorEntry.staticMemorySize
                retval.add(staticSize)
            }
        }
        else if (outputSizes != null) {
            outputSizes.filterIndexed { idx, _ -> relevantOutIndices.contains(idx) }
                .forEach { outSize ->
                retval.add(outSize.staticMemory())
            }
        }
        else {
            retval.add(0)
        }
        return retval
    }

    private fun getIsTileable(node: UniLayer): Boolean {
        // Only a Conv2D layer, or a fused layer whose subgraph contains at least one Conv2D,
        // counts as tileable.
        return if (node is UniLayerFused) {
            node.subGraph.nodes().any { it is UniLayerConv2D }
        } else if (node is UniLayerConv2D) {
            true
        } else {
            false
        }
    }

    private fun getInsideLayerIds(
        node: UniLayer,
        outputSizes : List<OutputAllocation>?,
        relevantOutIndices: Set<Int>
    ): JsonArray {
        val retval = JsonArray()
        // Fused layers list every inner node name, while output and DevNull layers list only their
        // own name.
        if (node is UniLayerFused) {
            node.subGraph.nodes().forEach { innerNode ->
                retval.add(innerNode.name)
            }
        }
        else if (node is UniLayerOutput || node is UniLayerDevNull) {
            retval.add(node.name)
        }
        else {
            if (outputSizes != null) {
                // Several kept outputs can belong to the same layer, so distinct removes repeats
                // while keeping first-occurrence order.
                outputSizes.filterIndexed { idx, _ -> relevantOutIndices.contains(idx) }
                    .map { it.layerName() }
                    .distinct()
                    .forEach { name -> retval.add(name) }
            } else {
                // Without allocations, the layer stands for itself.
                retval.add(node.name)
            }
        }
        return retval
    }

    fun exportNnGraph(graphs: List<NnGraph>, chip: ChipMemory): String {
        val topLevel = JsonObject()
        val networksTilingData = JsonArray()
        graphs.forEach { graph ->
            val networkTilingData = JsonObject()
            networkTilingData.addProperty("name", graph.gid.name)
            networkTilingData.addProperty("ordinal", graph.gid.ordinal)
            val scheduleData = JsonArray()
            // sortedBy is stable, so nodes with equal schedule values keep their order from
            // graph.nodes.
            val schedule = graph.nodes.sortedBy {
                ExtendedProperties.theSchedule.of(it) }
            // Example: out-edge indices [2, 0, 2] become [0, 2]. The whole map is built before the
            // node loop because getInputs looks up each source layer's list.
            val usedOutputs : Map<UniLayer, List<Int>> = schedule.associateWith { layer ->
                graph.outEdges(layer).map { it.fromIndex }.sorted().distinct()
            }
            // Only outputs with at least one out-edge count. A node with no out-edges gets empty
            // id and index sets, which empties its shapes and filtered sizes.
            schedule.forEach { node ->
                val relevantTensorIds : Set<TensorId> =
                    graph.outEdges(node)
                        .map { TensorId(it.from.name, it.fromIndex) }
                        .toSet()
                val relevantOutIndices : Set<Int> =
                    relevantTensorIds.map { it -> it.index }.toSet()
                val tensorTablesBefore : List<TensorTableEntry>? =
                    ExtendedProperties.TensorTableProperty.valueFrom(node)
                // A table that exists but matches no id becomes an empty list rather than null, so
                // the size helpers emit empty arrays instead of falling back to allocations.
                val tensorTableEntries : List<TensorTableEntry>? =
                    tensorTablesBefore?.filter { relevantTensorIds.contains(it.id) }
                val outputSizesBefore : List<OutputAllocation>? =
                    ExtendedProperties.theAllocations.valueFrom(node)?.outputSizes()

                val currSchedule = JsonObject()
                currSchedule.addProperty("id", node.name)
                currSchedule.add("inputs", getInputs(node, graph, usedOutputs))
                currSchedule.add("outputShapes", getOutputShapes(node, relevantOutIndices))
                currSchedule.add(
                    "outputDynamicSizes",
                    getOutputDynamicSizes(
                        tensorTableEntries,
                        outputSizesBefore,
                        relevantOutIndices
                        )
                )
                currSchedule.add(
                    "outputStaticSizes",
                    getOutputStaticSizes(
                        tensorTableEntries,
                        outputSizesBefore,
                        relevantOutIndices
                    )
                )
                currSchedule.addProperty("isTileable", getIsTileable(node))
                currSchedule.add("insideLayerIds", getInsideLayerIds(node, outputSizesBefore, relevantOutIndices))
                currSchedule.addProperty("isConst", node is UniLayerConst)
                currSchedule.addProperty("kind", OpMatcher.getKind(node))
                scheduleData.add(currSchedule)
            }
            networkTilingData.add("schedule", scheduleData)
            // Memory left after static and reserved use, for example 1024 - 256 - 64 = 704.
            networkTilingData.addProperty("dynamicMemorySize", chip.totalMemory - chip.staticMemorySize - chip.reservedMemory)
            // The ALLOC_INFO metadata must be a JSON object string with a numeric "memory" field;
            // NET_INFO below must likewise carry a string "axisConvention".
            networkTilingData.addProperty("dynamicMemoryUsed", (getJson(graph.gid.metadata["ALLOC_INFO"] as String) as JsonObject).get("memory").asLong);
            networkTilingData.addProperty("netConvention", (getJson(graph.gid.metadata["NET_INFO"] as String) as JsonObject).get("axisConvention").asString);
            networksTilingData.add(networkTilingData)
        }
        topLevel.add("networksTilingData", networksTilingData)
        // All networks are returned under the single top-level key networksTilingData.
        return topLevel.toString()
    }
}
