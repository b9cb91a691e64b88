/*
 * Serializable wrapper holding the tiling data for a list of networks.
 */
package ta

import kotlinx.serialization.Serializable

@Serializable
data class FlnModelTilingData(val networksTilingData: List<NetworkTilingData>)
