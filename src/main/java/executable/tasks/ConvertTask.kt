/*
 * Bundles one network's conversion inputs and derives its per-network conversion config once,
 * during construction.
 */
package executable.tasks

import conversion.MultiNetCfg
import conversion.MultinetConfigImpl
import conversion.TaskConfig
import conversion.TaskConvertNetConfig

import java.io.File

import task.NetworkUri
import task.OptionalOutputTaskUri

/* Immutable task for converting network. Holds together Uri, output folder,
* and behaviour flags configuration object
 */
class ConvertTask(
    val cfg:MultinetConfigImpl,
    val networkName: String,
    val networkOrdinal: Short,
    val networkTaskUri: NetworkUri,
    output: File,
    val multiNetCfgOpt: MultiNetCfg
) : TaskConfig {
    /**
     * The builder reads this back as the config's outputDir.
     */
    val outputTaskUri: OptionalOutputTaskUri =
        OptionalOutputTaskUri(output.path)

    override fun rootPrefix(): String = networkTaskUri.file.toString()

    override fun toString(): String =
        "ConvertTask(\n  cfg=$cfg,\n  networkTaskUri=$networkTaskUri,\n  outputTaskUri=$outputTaskUri,\n  multiNetCfgOpt=$multiNetCfgOpt )"

    /**
     * Declared after outputTaskUri because property initialisers run in order; placed earlier, the
     * builder would read an uninitialised outputTaskUri and fail.
     */
    val taskConvertNetCfg: TaskConvertNetConfig =
        TaskConvertNetConfigBuilder(this).build()
}
