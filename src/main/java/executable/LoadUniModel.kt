/*
 * First pipeline step: loads an NnGraph from the configured input file at the configured graph
 * index and passes it on as the step's result.
 */
package executable

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent

class LoadUniModel(
        val config: TaskConvertNetConfig,
        desc: FeComponent
) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult): Result {
        // The previous step's value is unused; the path and graph index come only from config.
        var nnGraph = ConvFe.loadGraphDef(config.inputFile().path, config.graphIndex())
        return SuccessfulResult(nnGraph)
    }

    override fun sourceFormat() : Format = Format.UniModelFile
    override fun targetFormat() : Format = Format.NnGraph
}
