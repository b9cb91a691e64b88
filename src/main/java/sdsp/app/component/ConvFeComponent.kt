/*
 * Runs the convfe executable with a standard progress duration. Unlike the other components here,
 * it hands the input path and the optional XML file path to the configuration, which produces the
 * argument string for them.
 */
package sdsp.app.component

import java.io.File
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.utils.ContextManager

class ConvFeComponent(componentName: String = "convfe",
                      filterPatterns: List<FilterPattern> = listOf())
    : BasicComponent(componentName, filterPatterns) {

    override val execFile = sdspconvEnvDir + File.separator + ConvMain.convfeExec

    override val progressDuration = ProgressDuration.STANDARD

    override fun createCommand(params: CommandParams): String =
            CommandBuilder()
                    .add("\"${execFile}\"")
                    .add("--ci")
                    .add("--logger-context", ContextManager.context)
                    .add("-o", params.output.fileIntegratedInBashCommand)
                    .add(params.cfg.asArgListForConvFe((params.extraParams["input"] as String),
                            params.extraParams[xmlFilePathStr] as String?))
                    .add("--logger-format=${params.cfg.cleanLoggerFormat}")
                    .add(if (params.extraParams.containsKey("suffix"))
                        "--logger-component-suffix ${params.extraParams["suffix"]}" else "")
                    .build()

    override fun createVersionCommand() = "\"$execFile\" --version"
}
