/*
 * Runs the convbe executable from the environment directory with an endless progress duration. It
 * passes the input file from extraParams, the output, configuration arguments, the supplied
 * version and the logger context.
 */
package sdsp.app.component

import java.io.File
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.utils.ContextManager
import sdsp.app.utils.Files
import sdsp.app.utils.VersionsManager

class ConvBeComponent(componentName: String = "convbe",
                      filterPatterns: List<FilterPattern> = listOf())
    : BasicComponent(componentName, filterPatterns) {

    override val progressDuration = ProgressDuration.ENDLESS

    override val execFile = sdspconvEnvDir + File.separator + ConvMain.convbeExec

    /**
     * The "input" entry must be a non-null String or the cast fails. Spaces in the version become
     * underscores so it stays one token, e.g. "1.0 rc" becomes "1.0_rc", and the empty string
     * outside JSON mode makes the builder skip --json.
     */
    override fun createCommand(params: CommandParams): String =
            CommandBuilder()
                    .add("\"${execFile}\"")
                    .add("-f", Files(params.extraParams["input"] as String).fileIntegratedInBashCommand)
                    .add("-o", params.output.fileIntegratedInBashCommand)
                    .add(if (params.cfg.isLogJsonMode()) "--json" else "")
                    .add(params.cfg.asArgListForConvBe())
                    .add("-c", VersionsManager.sdspconvSuppliedVersion.replace(" ", "_"))
                    .add("--ci")
                    .add("--logger-context", ContextManager.context)
                    .build()

    override fun createVersionCommand() = "\"$execFile\" --version"
}
