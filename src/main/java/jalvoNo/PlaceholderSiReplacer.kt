/*
 * Builds a replacement map that gives each placeholder layer the serialization info the memory
 * advisor assigned to its output tensor. The advisor runs once over the whole graph, on first use.
 * Each placeholder is then copied with that property changed, and the identity map pairs each
 * original with its copy.
 */
package jalvoNo

import dsp.DspCalculator.Companion.tid
import dsp.DspTensorMemInfo
import dsp.KNetAdvisor

import execution_model.TensorId

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph

import java.util.IdentityHashMap

import kgraph.replacer.ReplacerByMap

import uni.model.model.LayerBuilder
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder

import uni_extensions.ExtendedProperties
import uni_extensions.common.FeSerializationInfo

class PlaceholderSiReplacer(graph: NnGraph) : ReplacerByMap<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {
    /**
     * Computed on first access and then reused for every placeholder.
     */
    val memInfo: Map<TensorId, DspTensorMemInfo> by lazy {
        KNetAdvisor(graph).memInfos()
    }

    override fun getNewNodesMap(): IdentityHashMap<UniLayer, UniLayer> {
            val placeholders: List<UniLayerPlaceholder> = origGraph.nodes
                .filterIsInstance<UniLayerPlaceholder>()
            return placeholders.associateWithTo(IdentityHashMap()) { ph ->
                // the placeholder's output tensor is identified by the start of its first outgoing edge
                val tensor: TensorId = origGraph.outEdges(ph).first().startpoint.tid()
                // getValue throws if the advisor has no entry for this tensor.
                val si: FeSerializationInfo = memInfo.getValue(tensor).si
                LayerBuilder(ph).change(ExtendedProperties.theActualSerializationInfo to si)
                    .build()
            }
        }
}
