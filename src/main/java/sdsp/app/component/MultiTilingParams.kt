/*
 * Serializable holder for a list of TilingParams, one entry per network.
 */
package sdsp.app.component

import kotlinx.serialization.Serializable

@Serializable
data class MultiTilingParams(val networksTilingParams: List<TilingParams>)
