/*
 * Serializable per-network record that holds its schedule plus dynamic memory size and usage.
 */
package ta

import kotlinx.serialization.Serializable

@Serializable
data class NetworkTilingData(
    val name: String,
    val ordinal: Short,
    val schedule: List<FlnElement>,
    val dynamicMemorySize: Int,
    val dynamicMemoryUsed: Int,
    val netConvention: String
)
