/*
 * Attaches memory-manager results to an NnGraph. Each layer whose name matches a tensor-table
 * entry tag gets those entries as a TensorTableProperty, and fused layers get the same treatment
 * for their sub-graph children. The graph is then rebuilt through a ReplacerByMap, and net info
 * plus allocation info are added as graph metadata.
 */
package executable

import altair.dnn.common.model.FlnNetworkModel
import execution_model.TensorTableEntry
import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.ReplacerByMap
import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer
import uni_extensions.ExtendedProperties
import uni_extensions.layers.UniGraphUtils
import uni_extensions.layers.UniLayerFused
import java.util.IdentityHashMap

object UniModelFlnModel {
    fun addDataFromMemoryManager(nnGraph: NnGraph, flnNetworkModel: FlnNetworkModel): NnGraph {
        val netInfo = flnNetworkModel.netInfo()
        val map = mapOf(
            UniGraphUtils.setNetInfo(netInfo),
            UniGraphUtils.setAllocationInfo(flnNetworkModel.flnAllocation().allocInfo()),
        )
        val tensorTable = flnNetworkModel.tensorTable()
        // Entries are grouped by their id's tag, and that tag is later matched against layer
        // names; a tag with no matching layer is simply never looked up.
        val tensorsByLayer = tensorTable.asJava().groupBy { entry -> entry.id().tag }

        val tensorsAdded = newNodes(nnGraph, tensorsByLayer)
        val replacer = object : ReplacerByMap<UniLayer, NnEdge, NnGraph, NnBuilder>(nnGraph) {
            // Old and new nodes are paired by position, so this relies on newNodes keeping the
            // iteration order of nnGraph.nodes; identity keys keep distinct but equal layers from
            // collapsing into one entry.
            override fun getNewNodesMap(): IdentityHashMap<UniLayer, UniLayer> =
                (nnGraph.nodes zip tensorsAdded).toMap(IdentityHashMap())

        }
        val newNnGraph = replacer.replace()
        return newNnGraph.addMetaData(map)

    }

    private fun newNodes(nnGraph: NnGraph, tensorsByLayer: Map<String, List<TensorTableEntry>>): List<UniLayer> =
            nnGraph.nodes.map {
                when (it) {
                    is UniLayerFused -> {
                        // Only the children of a fused layer are looked up by name; the fused
                        // layer's own name is never checked against the tensor table.
                        it.replaceChildren(it.subGraph.nodes().associateTo(IdentityHashMap()){sub -> sub to addTensors(tensorsByLayer, sub)})
                    }
                    else -> addTensors(tensorsByLayer, it)
                }
            }

    private fun addTensors(tensorsByLayer: Map<String, List<TensorTableEntry>>, node:UniLayer): UniLayer {
        // A layer with no entries under its name is returned as the same instance, so the replacer
        // maps it to itself.
        return tensorsByLayer[node.name]?.let { tensors ->
            LayerBuilder(node).addNew(ExtendedProperties.TensorTableProperty, tensors).build()
        } ?: node
    }

}
