/*
 * A serializable edge record that names its endpoints by string id.
 */
package ta

import kotlinx.serialization.Serializable

@Serializable
data class Edge(val id: String, val from: String, val to: String)
