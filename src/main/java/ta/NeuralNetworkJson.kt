package ta

import kotlinx.serialization.Serializable

/**
 * Serializable graph snapshot; each edge points at its endpoints through Node.id values.
 */
@Serializable
data class NeuralNetworkJson(val nodes : List<Node>, val edges : List<Edge>)
