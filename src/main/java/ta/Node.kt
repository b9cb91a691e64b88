/*
 * Serializable description of one graph node for JSON output.
 */
package ta

import kotlinx.serialization.Serializable

/**
 * Every property value is stored as a string.
 */
@Serializable
data class Node(val id: String, val label : String, val color : String, val title : String, val properties : Map<String,String>)
