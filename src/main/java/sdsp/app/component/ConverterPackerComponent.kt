/*
 * Runs the converter-packer executable with a short progress duration. It points the packer at
 * four argument files derived from the same input and passes the output path, version, logger
 * format, logger level and context. The "input" entry in extraParams must be a non-null String;
 * each args path combines it with a different PackerPhase entry.
 */
package sdsp.app.component

import java.io.File
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.state.machine.PackerPhase
import sdsp.app.utils.ContextManager
import sdsp.app.utils.Files
import sdsp.app.utils.VersionsManager

class ConverterPackerComponent(componentName: String = "converter-packer",
                               filterPatterns: List<FilterPattern> = listOf())
    : BasicComponent(componentName, filterPatterns) {

    override val progressDuration = ProgressDuration.SHORT

    override val execFile: String = sdspconvEnvDir + File.separator + ConvMain.packerExec

    /**
     * Flags and values come out in exactly this order, each followed by a space.
     */
    override fun createCommand(params: CommandParams): String =
            CommandBuilder()
                    .add("\"${execFile}\"")
                    .add("--logger-format", params.cfg.cleanLoggerFormat)
                    .add("--output-path", params.output.fileIntegratedInBashCommand)
                    .add("--conv-version", VersionsManager.sdspconvSuppliedVersion.replace(" ", "_"))
                    .add("--args-path-dspconv",
                            Files(params.extraParams["input"] as String, PackerPhase.argsDspConv.full)
                                    .fileIntegratedInBashCommand)
                    .add("--args-path-cfgconv",
                            Files(params.extraParams["input"] as String, PackerPhase.argsCfgConv.full)
                                    .fileIntegratedInBashCommand)
                    .add("--args-path-dnnconv",
                            Files(params.extraParams["input"] as String, PackerPhase.argsDnnConv.full)
                                    .fileIntegratedInBashCommand)
                    .add("--args-path-optconv",
                            Files(params.extraParams["input"] as String, PackerPhase.argsOptConv.full)
                                    .fileIntegratedInBashCommand)
                    .add("--logger-level", params.cfg.logLevelRetrieverLog4J().toString())
                    .add("--logger-context", ContextManager.context)
                    .build()

    override fun createVersionCommand() = "\"$execFile\" --version"

}
