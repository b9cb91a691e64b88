/*
 * Conversion step that turns a LayerNet into an NnGraph by building a UniModel and handing it to
 * DorsaTo.
 */
package executable

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.fe.FeComponent

import dorsaTo.DorsaTo

class LayerNet_to_NnGraph : Component(FeComponent.LayerNet__NnGraph) {
    override fun execute(previousStep: SuccessfulResult): Result {
        val graph = previousStep.value
        
        return if (graph is LayerNet) {
            // Uses the same builder arguments as the validation path in FlnReplacerExecutor.
            val uniModel = UniGraphBuilder.layerNetToUniModel(graph, 0, false, emptyMap(), emptyMap())
            // A null UniModel throws a NullPointerException, and first() throws if DorsaTo yields
            // no graphs. Any graphs after the first are dropped.
            SuccessfulResult(DorsaTo(uniModel!!).nnGraphs.first())
        } else
            throw RuntimeException("Internal error - Validator called without NnGraph")
    }

    override fun sourceFormat(): Format = Format.LayerNet

    override fun targetFormat(): Format = Format.NnGraph
}
