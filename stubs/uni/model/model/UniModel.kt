// Stand-in for the outside uni.model library: the network model, its graphs and edges.
package uni.model.model

import uni.model.model.uni.layer.UniLayer

/** A whole model: its graphs in order, plus model-level metadata. */
data class UniModel(val uniGraphs: List<UniGraph>, val metadata: Map<String, String> = emptyMap()) {
    fun addMetadataEntry(key: String, value: String) = UniModel(uniGraphs, metadata + (key to value))
}

/** One network: its layers in topological order and the edges between their ports. */
data class UniGraph(
    val name: String,
    val id: String,
    val ordinal: Int,
    val metadata: Map<String, String>,
    val layerNode: List<UniLayer>,
    val uniEdges: List<UniEdge>,
)

/** Output port [fromIndex] of [from] feeds input port [toIndex] of [to]. */
data class UniEdge(val from: UniLayer, val fromIndex: Int, val to: UniLayer, val toIndex: Int)
