// Stand-in for the outside uni.model library: builds a model from graphs, layers and edges.
package uni.model.generator

import uni.model.model.UniEdge
import uni.model.model.UniGraph
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni.model.validation.ValidationCfg

object UniModelGenerator {
    /** A model being built; its graphs are keyed by id and keep their layers in the order added. */
    class ModelDraft internal constructor(internal val metadata: Map<String, String>) {
        internal val graphs = LinkedHashMap<String, GraphDraft>()
    }

    internal class GraphDraft(val name: String, val id: String, val ordinal: Int, val metadata: Map<String, String>) {
        val layers = mutableListOf<UniLayer>()
        val edges = mutableListOf<UniEdge>()
    }

    fun generateModel(cfg: ValidationCfg, metadata: Map<String, String> = emptyMap()) = ModelDraft(metadata)

    fun generateGraphInModel(m: ModelDraft, name: String, id: String, ordinal: Int, metadata: Map<String, String>) {
        require(id !in m.graphs) { "graph id $id is already in the model" }
        m.graphs[id] = GraphDraft(name, id, ordinal, metadata)
    }

    /** Layer names are unique in a graph: the model file names the ends of edges by them. */
    fun addLayerToGraphInModel(m: ModelDraft, graphId: String, layer: UniLayer) = m.graphs.getValue(graphId).layers.let { l ->
        require(l.none { it.name == layer.name }) { "layer ${layer.name} is already in graph $graphId" }
        l += layer
    }

    fun addEdge(m: ModelDraft, graphId: String, from: UniLayer, to: UniLayer, fromIndex: Int, toIndex: Int) {
        m.graphs.getValue(graphId).edges += UniEdge(from, fromIndex, to, toIndex)
    }

    fun build(m: ModelDraft) = UniModel(m.graphs.values.map { UniGraph(it.name, it.id, it.ordinal, it.metadata, it.layers.toList(), it.edges.toList()) }, m.metadata)
}
