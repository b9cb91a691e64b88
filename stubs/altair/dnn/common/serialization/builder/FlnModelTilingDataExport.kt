// Stand-in for the outside altair serialisation library: where the tiling data of a multi-network
// conversion goes.
package altair.dnn.common.serialization.builder

import java.io.File

object FlnModelTilingDataExport {
    /** Writes [tilingData] to `<outputDir>/TilingData.json`, where the tiling advisor reads it, whatever the networks' folder. */
    fun writeJson(tilingData: String, outputDir: String, @Suppress("UNUSED_PARAMETER") multinetDirName: String) =
        File(outputDir, "TilingData.json").writeText(tilingData)
}
