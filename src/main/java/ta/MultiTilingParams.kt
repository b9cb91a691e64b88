/*
 * Groups the tiling parameters of several networks into one serializable value.
 */
package ta

import conversion.TilingParams
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import uni_extensions.ppJson

@Serializable
data class MultiTilingParams(
    val networksTilingParams: List<TilingParams>
) {
    /**
     * Encodes this whole object through the shared ppJson formatter.
     */
    fun toJson(): String = ppJson.encodeToString(this)
}
