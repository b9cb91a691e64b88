/*
 * Serializable data holder for one named, ordinal-numbered tiling entry with start, end, axis and
 * count.
 */
package sdsp.app.component

import kotlinx.serialization.Serializable

@Serializable
data class TilingParams(
    val name: String,
    val ordinal: Int,
    val tilestart: String,
    val tileend: String,
    val tileaxis: Int,
    val tilecount: Int,
)
