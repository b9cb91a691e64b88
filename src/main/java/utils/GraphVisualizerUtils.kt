/*
 * Renders a model graph as text lines through GraphVisualizer. Each overload converts its input
 * toward a UniGraph and ends in the UniGraph version, which builds the visual graph and passes on
 * the width, port and fold settings.
 */
package utils

import graph.NnGraph
import graph.visualizer.GraphBuilder
import graph.visualizer.GraphVisualizer
import graph.visualizer.fromUniGraph
import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni_extensions.logging.Logger

fun createGraphVisualization(uniGraph: UniGraph,
                             displayProperties: Map<UniLayer, List<String>> = emptyMap(),
                             maxWidth: Int = 200,
                             maxPorts: Int = 9,
                             fold: Boolean = false,): List<String> {
    // Any exception from building or rendering is logged as a warning and returned as the single
    // output line instead of being thrown, so this overload always returns a list.
    try {
        val graph = GraphBuilder.fromUniGraph(uniGraph).toGraph()
        return GraphVisualizer(graph, displayProperties, maxWidth, maxPorts, fold).output
    } catch (e: Exception) {
        val error = "Graphing exception - ${e.javaClass.name} - ${e.message}"
        Logger.warn(error)
        return listOf(error)
    }
}

/**
 * Only the first graph of the model is drawn; an empty graph list makes first() throw
 * NoSuchElementException outside the catch.
 */
fun createGraphVisualization(uniModel: UniModel,
                             displayProperties: Map<UniLayer, List<String>> = emptyMap(),
                             maxWidth: Int = 200,
                             maxPorts: Int = 9,
                             fold: Boolean = false,): List<String> = createGraphVisualization(uniModel.uniGraphs.first(), displayProperties, maxWidth, maxPorts, fold)

/**
 * Converts through DorsaTo to a UniModel first; errors during that conversion are not caught here.
 */
fun createGraphVisualization(nnGraph: NnGraph,
                             displayProperties: Map<UniLayer, List<String>> = emptyMap(),
                             maxWidth: Int = 200,
                             maxPorts: Int = 9,
                             fold: Boolean = false,): List<String> =
        NnUtils.nnToUniModel(DorsaTo(nnGraph)).let { uniModel -> createGraphVisualization(uniModel, displayProperties, maxWidth, maxPorts, fold) }

/**
 * Loads the file with an empty map before drawing it; load failures reach the caller.
 */
fun createGraphVisualization(filePath: String,
                             displayProperties: Map<UniLayer, List<String>> = emptyMap(),
                             maxWidth: Int = 200,
                             maxPorts: Int = 9,
                             fold: Boolean = false,): List<String> =
        GraphDefToUniModelConverter.convert(filePath, emptyMap()).let { uniModel -> createGraphVisualization(uniModel, displayProperties, maxWidth, maxPorts, fold) }
