/*
 * Debug message, code MMD, whose text lists the model's own key:value metadata and then each
 * graph's metadata under its graph id.
 */
package sdsp.app.logging

import message.DebugMessage

import uni.model.model.UniModel

class DebugMetadataMessage(model: UniModel) : DebugMessage("MMD", model.modelMetadataText())

private fun UniModel.modelMetadataText(): String {
    val modelMDStr = metadata.entries.map { "${it.key}:${it.value}" }.joinToString("\n")
    /**
     * associate keeps only the last graph for a repeated id, so graphs that share an id print
     * once.
     */
    val graphsMD = uniGraphs.associate { it.id to it.metadata }
    val graphsMDStr =
        graphsMD.entries.map { (graphId, metadata) ->
            "graphId=${graphId}, metadata=\n" +
                    metadata.entries.map { "${it.key}:${it.value}" }.joinToString("\t\n")
        }.joinToString("\n")
    return "Model metadata is:\n${modelMDStr}\n${graphsMDStr}"
}
