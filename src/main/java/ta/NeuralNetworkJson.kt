package ta

import kotlinx.serialization.Serializable

/**
 * Serializable graph snapshot; each edge points at its endpoints through Node.id values.
 */
@Serializable
data class NeuralNetworkJson(val nodes : List<Node>, val edges : List<Edge>)

/**
 * Converts the network into colored nodes and named edges; any node that is neither Fln nor Tensor
 * throws IllegalArgumentException.
 */
fun NeuralNetwork2JsonVis(net : NeuralNetwork, dynamicMemorySize: Int) : NeuralNetworkJson {

    val memoryNeeded = net.memoryNeeded

    //get all nodes in the NN and map to JSON nodes
    val nodes = net.nodes().map { node ->
        when(node) {
            //FLN node in green if it fits into dynamic memory, else red; tensor in blue
            is Fln -> {
                // Throws NullPointerException if getMemoryNeeded() returned no entry for this Fln.
                val memNeeded = memoryNeeded[node]!!.total
                // A total exactly equal to dynamicMemorySize still counts as fitting and is drawn
                // green.
                Node(node.name , node.name,  if (memNeeded <= dynamicMemorySize) "rgb(0,255,0)" else "rgb(255,0,0)" ,  node.id, mapOf<String,String>(
                    "firstLayerId" to node.firstLayerId,
                    "lastLayerId" to node.lastLayerId,
                    "memoryNeeded" to memNeeded.toString(),
                    "isTilable" to node.tileable.toString()
                ))
            }
            is Tensor -> {
                // Id is the tensor name, so edges built from getName() resolve to it.
                Node(node.name, node.name, "blue" , "Tensor: ${node.name}" ,
                    mapOf<String,String>(
                        "shape" to node.shape.toString(),
                        "static size" to node.staticSize.toString(),
                        "dynamic size" to node.dynamicSize.toString()
                        )
                )
            }
            else -> { throw IllegalArgumentException("Unknown node type")}
        }
    }

    //get all edges in the NN and map to JSON edges
    val edges = net.getGraph().edges().map { edge ->
        Edge( edge.nodeU().name + "->" + edge.nodeV().name, edge.nodeU().name, edge.nodeV().name)
    }

    return NeuralNetworkJson(nodes, edges)
}
