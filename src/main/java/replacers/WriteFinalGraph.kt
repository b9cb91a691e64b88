/*
 * Writes the graph from the previous pipeline step out as a GraphDef model in the configured
 * output folder, then passes the same result on. The graph id gets a metadata flag marking it as
 * past the back-to-framework step. The graph is rebuilt with empty specifics and converted to a
 * UniModel before writing.
 */
package replacers

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig

import executable.WriteBackToFrameworkData

import graph.NnGraph

import kgraph.GraphSpecifics

import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel

import uni.model.converter.ConstSavingMethod
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter

import uni_extensions.ExtendedProperties

class WriteFinalGraph(val cfg: TaskConvertNetConfig) : Component(WriteBackToFrameworkData.DeconvertComponent.WriteFinalGraph) {

    override fun sourceFormat() = Format.NnGraph
    override fun targetFormat() = Format.NnGraph

    override fun execute(previousStep: SuccessfulResult): Result {
        val prev = previousStep.value
        return when (prev) {
            is NnGraph -> {
                val outputDir=cfg.outputDir()

                // The rebuilt graph below takes this flagged gid, so the written model carries the
                // flag.
                val gid = prev.gid.addMetadata(mapOf(ExtendedProperties.afterBackToFrameworkStr to "true"))
                val graph = NnGraph(gid, prev.nodes, prev.edges, GraphSpecifics( arrayOf()))
                val uniModel = NnUtils.nnToUniModel(DorsaTo(graph))
                // The file base name is the graph name plus _last_fln_net, e.g. a graph named net
                // gives net_last_fln_net.
                val uniModelPath = UniModelPath(outputDir.path, graph.gid.name + "_last_fln_net", false)
                UniModelToGraphDefConverter.convert(uniModel, uniModelPath, ConstSavingMethod.OUT_MODEL_FILE)
                previousStep
            }
            else -> {
                // Any value other than an NnGraph is an internal error.
                throw RuntimeException("Internal error - Validator called without NnGraph")
            }
        }
    }
}
