/*
 * Turns the NnGraph carried by the previous step into an FlnNet, first building a LayerNet with
 * the extension from NnGraph_to_LayerNet and then passing it to FlnNet.fromLayerGraph.
 */
package executable

import altair.dnn.common.model.net.FlnNet

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.fe.FeComponent

import graph.NnGraph

class NnGraph_to_FlnNet : Component(FeComponent.NnGraph__FlnNet) {
    override fun execute(previousStep: SuccessfulResult): Result {
        val graph = previousStep.value
        if (graph !is NnGraph)
            throw RuntimeException("Internal error - Validator called without NnGraph")

        return SuccessfulResult(graph.toFlnNet())
    }

    override fun sourceFormat(): Format = Format.NnGraph
    override fun targetFormat(): Format = Format.FlnNet

    companion object {
        @JvmStatic
        fun NnGraph.toFlnNet(): FlnNet {
            // Calling with on the class name brings its companion object into scope, so its
            // toLayerNet extension can be called here.
            val net = with(NnGraph_to_LayerNet) { toLayerNet() }
            return FlnNet.fromLayerGraph(net)
        }
    }
}
