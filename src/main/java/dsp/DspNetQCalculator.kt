/*
 * Lazily maps each node's name to DspFlnAdvise.dspQInfos for that node, using empty input
 * serialization info throughout; a repeated name keeps the last entry.
 */
package dsp

import graph.NnGraph

import uni.model.model.uni.layer.UniLayer

import uni_extensions.common.FeSerializationInfo

class DspNetQCalculator(val nnGraph: NnGraph) : QInfoNetAdvisor {
    override val dspQInfoByNodeName: Map<String, DspQTypeInfo> by lazy {
        nnGraph.nodes.associate { node ->
            val calc = DspCalculator(
                fln = node,
                graph = nnGraph,
                serializationInfo = { FeSerializationInfo.empty })
            // Calc config
            node.name to DspFlnAdvise.dspQInfos(calc)
        }
    }

}
