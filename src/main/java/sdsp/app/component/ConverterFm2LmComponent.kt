/*
 * Runs the converter-fm2lm executable with a short progress duration. It passes input and output
 * paths as separate flags, the cleaned logger format as its own argument, configuration arguments
 * and the logger context.
 */
package sdsp.app.component

import java.io.File
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.utils.ContextManager
import sdsp.app.utils.Files

class ConverterFm2LmComponent(componentName: String = "converter-fm2lm",
                              filterPatterns: List<FilterPattern> = listOf())
    : BasicComponent(componentName, filterPatterns) {

    override val progressDuration = ProgressDuration.SHORT

    override val execFile = sdspconvEnvDir + File.separator + ConvMain.converterFm2LmExec

    /**
     * The "input" entry must be a non-null String; wrapping it in Files renders it through
     * fileIntegratedInBashCommand, like the output.
     */
    override fun createCommand(params: CommandParams): String =
            CommandBuilder()
                    .add("\"${execFile}\"")
                    .add("--input-path", Files(params.extraParams["input"] as String).fileIntegratedInBashCommand)
                    .add("--output-path", params.output.fileIntegratedInBashCommand)
                    .add("--logger-format", params.cfg.cleanLoggerFormat)
                    .add(params.cfg.asArgListForConvFm2Lm())
                    .add("--logger-context", ContextManager.context)
                    .build()

    override fun createVersionCommand() = "\"$execFile\" --version"

}
