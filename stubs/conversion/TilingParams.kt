// Stand-in for the outside `conversion` package: the tiling of one network, as the tiling advisor
// answers it and as a conversion takes it.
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
) {
    fun toTilingConfig() = TilingConfig(tilestart, tileend, tilecount, tileaxis.toShort())
}

/** Tile the layers from [tileStartId] to [tileEndId] into [tileCount] tiles along [tileAxis]; no tiling without ids. */
data class TilingConfig(val tileStartId: String, val tileEndId: String, val tileCount: Int, val tileAxis: Short) {
    companion object {
        fun empty() = TilingConfig("", "", 2, 0)
    }
}
