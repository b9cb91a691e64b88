/*
 * Converts between NnGraph, UniModel, LayerNet and DorsaTo, routing LayerNet conversions through
 * UniModel and keeping only the first graph when a model holds several.
 */
package utils

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.common.serialization.unimodel.UniGraphLoader
import graph.NnGraph
import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import uni.model.model.UniModel

object NnSupport {
    fun fromUni(uniModel: UniModel): NnGraph = DorsaTo.fromUniModel(uniModel).nnGraphs.first()

    fun fromLayerNet(layerNet: LayerNet): NnGraph {
        val model: UniModel = UniGraphBuilder.layerNetToUniModel(layerNet)
        return fromUni(model)
    }

    fun toLayerNet(dorsaTo: DorsaTo): LayerNet =
            NnUtils.nnToUniModel(dorsaTo).uniGraphs[0].run(UniGraphLoader::loadUniGraph)

    /**
     * Wraps one graph with an empty map, the form toLayerNet takes.
     */
    fun dorsaToFromGraph(nnGraph: NnGraph): DorsaTo = DorsaTo(listOf(nnGraph), emptyMap())
}
