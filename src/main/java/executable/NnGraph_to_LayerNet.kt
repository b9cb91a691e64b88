/*
 * Turns the NnGraph from the previous step into a LayerNet by converting the graph to a uni-model
 * and loading that model's first uni-graph with UniGraphLoader. The companion extension is also
 * used by the FlnNet conversion.
 */
package executable

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphLoader

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.fe.FeComponent

import graph.NnGraph

import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel

class NnGraph_to_LayerNet : Component(FeComponent.NnGraph__LayerNet) {
    override fun execute(previousStep: SuccessfulResult): Result {
        val graph = previousStep.value
        if (graph !is NnGraph)
            throw RuntimeException("Internal error - Validator called without NnGraph")

        return SuccessfulResult(graph.toLayerNet())
    }

    override fun sourceFormat(): Format = Format.NnGraph
    override fun targetFormat(): Format = Format.LayerNet

    companion object {
        @JvmStatic
        fun NnGraph.toLayerNet(): LayerNet {
            // The graph is wrapped as an DorsaTo and converted to a uni-model before loading.
            val model = DorsaTo(this)
            val uniModel = NnUtils.nnToUniModel(model)
            // Only uniGraphs[0] is read, so an empty list throws IndexOutOfBoundsException, and a
            // null result from the loader throws NullPointerException through !!.
            return UniGraphLoader.loadUniGraph(uniModel.uniGraphs[0])!!
        }
    }
}
