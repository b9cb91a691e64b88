/*
 * Builds the shell commands that run the tiling advisor executable from the environment directory.
 * The run command reads TilingData.json and writes tilingParams.json, both in the output directory
 * taken from the command parameters. It also passes the logger format, context and level from the
 * configuration and the shared context manager.
 */
package sdsp.app.component

import java.io.File
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.utils.ContextManager
import sdsp.app.utils.Files

class TilingAdvisorComponent(
    componentName: String = "tiling-advisor",
    filterPatterns: List<FilterPattern> = emptyList()
) : BasicComponent(componentName, filterPatterns) {

    override val execFile: String =
        "${sdspconvEnvDir}${File.separator}${ConvMain.tilingAdvisorExec}"

    override val progressDuration: ProgressDuration = ProgressDuration.SHORT


    override fun createCommand(params: CommandParams): String =
        CommandBuilder()
            .add("\"$execFile\"")
            .add("--ci")
            .add("-t", Files(getTilingDataPath(params)).fileIntegratedInBashCommand)
            .add("-o", Files(getTilingParamsPath(params)).fileIntegratedInBashCommand)
            .add("--logger-format", params.cfg.cleanLoggerFormat)
            .add("--logger-context", ContextManager.context)
            .add(if (params.cfg.vis) " --vis " else "")
            .add("--logger-level", params.cfg.logLevelRetrieverLog4J().toString())
            .build()

    /**
     * The executable path is quoted so that a directory containing spaces stays one shell word.
     */
    override fun createVersionCommand(): String = "\"$execFile\" --version"

    companion object {
        /**
         * For an output full path of /out, this gives /out/TilingData.json on systems that use /
         * as the file separator.
         */
        fun getTilingDataPath(params: CommandParams) = params.output.full + File.separator + "TilingData.json"

        fun getTilingParamsPath(params: CommandParams) = params.output.full + File.separator + "tilingParams.json"
    }

}
