/*
 * Turns a pipeline step's output into a UniModel and saves it as a file named after the network.
 * execute casts the previous result through the format, calls the subclass conversion, then hands
 * the model to the shared companion write.
 */
package executable

import conversion.Component
import conversion.Format
import conversion.FormatCast
import conversion.NetConfig
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent

import graph.NnGraph

import java.io.File

import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel

import uni.model.model.UniModel

import uni_extensions.Serializer

abstract class WriteUniModel<Source>(val cfg: TaskConvertNetConfig, desc: FeComponent,
    val format: FormatCast<Source>
) : Component(desc) {
    companion object {
        /**
         * Wraps the graph in an DorsaTo and converts it to a UniModel before saving.
         */
        fun write(graph: NnGraph, cfg: NetConfig, suffix: String): File {
            val dorsaTo = DorsaTo(graph)
            val uniModel = NnUtils.nnToUniModel(dorsaTo)
            return write(uniModel, cfg, suffix)
        }

        fun write(uniModel: UniModel, cfg: NetConfig, suffix: String): File {
            // The suffix is appended with no separator, so net name "netA" with suffix "_x" gives
            // "netA_x".
            val fileName = cfg.netName() + suffix
            return Serializer.save(uniModel, cfg.outputDir().toString(), fileName)
        }
    }

    /**
     * Each subclass supplies this conversion for its Source type, and execute is its caller here.
     */
    abstract fun Source.toUniModel(): UniModel

    override fun execute(previousStep: SuccessfulResult): Result {
        // The empty suffix makes the saved file name equal to cfg.netName(), and the returned File
        // becomes the result passed to the next step.
        return SuccessfulResult(write(format.cast(previousStep).toUniModel(), cfg, ""))
    }

    override fun sourceFormat(): Format = desc.sourceFormat
    override fun targetFormat(): Format = desc.targetFormat
}
