/*
 * Assembles an immutable directed Guava graph whose nodes are layers (Fln) and tensors. The typed
 * addEdge overloads only link a layer with a tensor, so edges built through them alternate between
 * the two kinds.
 */
package ta

import com.google.common.graph.GraphBuilder
import com.google.common.graph.ImmutableGraph

class BiGraphBuilder {
    /**
     * Self-loops are rejected, and Guava's putEdge also adds any endpoint not yet added as a node.
     */
    val netBuilder: ImmutableGraph.Builder<LayerOrTensor> =
        GraphBuilder.directed().allowsSelfLoops(false).immutable()

    fun addLayer(fln: Fln) { netBuilder.addNode(fln) }
    fun addTensor(tensor: Tensor) { netBuilder.addNode(tensor) }

    fun addLayers(flns: List<Fln>) = flns.forEach { addLayer(it) }
    fun addTensors(tensors: List<Tensor>) = tensors.forEach { addTensor(it) }
    fun addNodes(nodes: List<LayerOrTensor>) = nodes.forEach { netBuilder.addNode(it) }
    fun addEdge(from: Fln, to: Tensor) { netBuilder.putEdge(from, to) }
    fun addEdge(from: Tensor, to: Fln) { netBuilder.putEdge(from, to) }

    fun build(): ImmutableGraph<LayerOrTensor> = netBuilder.build()
}
