package ta

import conversion.TilingParams
import java.io.File
import kotlinx.serialization.json.Json

// Parse Json network file and return the parsed networks
fun parseJson(tilingData: File): List<ParsedNet> {
    // Read json dat file
    val json = tilingData.readText()
    // Parse Json into networksTilingData
    // The default Json configuration rejects unknown keys, so extra fields fail parsing.
    val data = Json.decodeFromString(FlnModelTilingData.serializer(), json)

    // Yields one ParsedNet per entry, in file order.
    return data.networksTilingData.map {
        ParsedNet(net = NeuralNetwork(it.name, it.ordinal, it),
                dynamicMemorySize = it.dynamicMemorySize,
                dynamicMemoryUsed = it.dynamicMemoryUsed,
                netConvention = it.netConvention)
    }
}

/**
 * Overwrites any existing file at outputFile.
 */
fun writeResult(outputFile: File, tilingParams: List<TilingParams>) {
    val multiTilingParam = MultiTilingParams(tilingParams)
    val json = multiTilingParam.toJson()
    outputFile.writeText(json)
}
