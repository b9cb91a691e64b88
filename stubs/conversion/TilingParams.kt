// Stand-in for the outside `conversion` package: the tiling of one network.
package conversion

import kotlinx.serialization.Serializable

@Serializable
data class TilingParams(
    val name: String,
    val ordinal: Short,
    val tilestart: String,
    val tileend: String,
    val tileaxis: Int,
    val tilecount: Int,
)
