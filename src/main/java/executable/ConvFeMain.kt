/*
 * Connects the conv-fe command line to the conversion pipeline. `main` can rewrite a leading
 * command name into flag arguments. `execute` or `callMain` then maps `--json` and builds a
 * ConvFeMain, whose run hook installs the logger factory and output streams before `runConvFe`
 * runs. `runConvFe` picks single-net or multinet mode from the input path's extension, builds the
 * matching config from the parsed CLI, and turns any exception into a failed result. `checkResult`
 * then closes the loggers and either returns or throws.
 */
package executable

import clipr.CliResult
import clipr.Clipr
import com.github.ajalt.clikt.parameters.groups.provideDelegate
import conversion.AstarConfig
import conversion.ComponentsConfig
import conversion.ComponentsRegistry
import conversion.ExecutionResult
import conversion.FailedResult
import conversion.MultinetConfigImpl
import conversion.TaskConvertNetConfig
import conversion.TaskConvertNetConfigImpl
import conversion.TilingConfig
import conversion.TilingParams
import conversion.Zap
import conversion.fe.FeComponent

import java.io.File
import java.io.PrintStream

import k_common.TargetPlatform

import sdsplogger.SdspLoggerFactory
import sdsplogger.clikt.SdspLoggerCommand

import system.OSTools
import system.realPath

import task.NetworkUri

import uni_extensions.common.ExitCodes
import uni_extensions.logging.BadArgumentError
import uni_extensions.logging.ConvRequire
import uni_extensions.logging.GlobalTaskId
import uni_extensions.logging.Logger

import unnamed.VersionManager

import utils.logOnce

/**
 * The constructor is private, so instances come only from the companion's `execute` and
 * `callMain`.
 */
class ConvFeMain private constructor(
    version: String,
    private val setup: ConvFeExecutableSetup,
    vararg outputStream: PrintStream,
) : SdspLoggerCommand(
    context = setup.defaultLoggerContext,
    version = version,
) {
    /**
     * Registered as a clikt option group through provideDelegate, so its fields hold parsed values
     * only after the command has parsed its arguments.
     */
    private val cli: ConvFeCli by ConvFeCli(setup)
    /**
     * If no output streams are passed in, as from `execute`, logging goes to System.out.
     */
    private val streams = if (outputStream.isEmpty()) arrayOf(System.out) else arrayOf(*outputStream)

    /**
     * The factory and streams are set before `runConvFe` is called, so sub-loggers added during
     * conversion are created after this builder is installed.
     */
    override fun runWithLoggerBuilder(logBuilder: SdspLoggerFactory.LogBuilder) {
        Logger.setFactory(logBuilder)
        logBuilder.setOutputStream(*streams)

        checkResult(runConvFe(cli, setup))
    }

    companion object {
        /**
         * This is the shared default registry for every ConvFeExecutableSetup. It is filled when
         * the companion is initialised, and four groups of components are registered in turn.
         */
        @JvmField
        val globalComponentsRegistry: ComponentsRegistry<FeComponent> = ComponentsRegistry<FeComponent>(
            FeComponent.entries,
            FeComponent::valueOf,
        ).apply {
            registerAutomaticComponents(this)
            registerNnGraphComponents(this)
            registerLayerNetComponents(this)
            registerFlnComponents(this)
        }

        /**
         * Both branches log through `logOnce` with the same task id. On failure, all loggers are
         * finished before the result is turned into an exception and thrown, so only success
         * returns normally.
         */
        fun checkResult(result: ExecutionResult) {
            if (result.passed()) {
                logOnce(GlobalTaskId("convfe")) {
                    Logger.debug("ConvFe finished successfully")
                }
                Logger.shutdownValidated()
            } else {
                logOnce(GlobalTaskId("convfe")) {
                    Logger.debug("ConvFe failed")
                }
                Logger.finishAllLoggers()
                throw with(ConvFe) { result.toSdspException() }
            }
        }

        /**
         * The mode depends on the extension alone. For example, `net.xml` takes the multinet path,
         * while any other path takes the single-net path, where the config step requires a
         * `.um.pb` ending. A non-empty `tilingData` replaces the CLI tile options.
         */
        fun runConvFe(
            cli: ConvFeCli,
            setup: ConvFeExecutableSetup,
            tilingData: List<TilingParams> = listOf(),
        ): ExecutionResult {
            val isMultinet = cli.loadPath.endsWith(".xml")

            val convFe = ConvFe(setup.components, setup.targetFormat(), "Dummy")

            return try {
                if (!isMultinet) {
                    val cfg = taskConvertNetConfig(cli, tilingData)
                    val list = convFe.getComponentsList(cfg)
                    // Only components whose `shouldReport()` is true get a sub-logger, named by
                    // their id for this config, and this happens before conversion starts.
                    list.filter { it.shouldReport() }.forEach { Logger.addSubLogger(it.netId(cfg)) }

                    convFe.convert(cfg, list)
                } else {
                    val cfg = taskMultiNetConfig(cli, tilingData)
                    val list = convFe.getComponentsList(cfg)
                    convFe.runMultiNet(cfg, list)
                }
            } catch (e: Exception) {
                FailedResult(
                    processName = "Conversion",
                    exitCode = ExitCodes.ConversionError,
                    description = "Exception caught while processing ${cli.loadPath}",
                    e
                )
            }
        }

        /**
         * The `--json` rewrite matches only the whole argument, so a form such as `--json=x`
         * passes through unchanged.
         */
        fun execute(args: Array<String>, setup: ConvFeExecutableSetup) {
            // "--json" is shorthand for the JSON logger format
            val newArgs = args.map {
                when (it) {
                    "--json" -> "--logger-format=JSON"
                    else -> it
                }
            }.toTypedArray()

            ConvFeMain(
                version = VersionManager.version,
                setup = setup,
            ).sdspMain(newArgs)
        }

        /**
         * Works like `execute` but uses a fixed version string and caller-chosen output streams,
         * and returns the exit code from `callMain` instead of running the entry point.
         */
        fun callMain(args: Iterable<String>, setup: ConvFeExecutableSetup, vararg outputStream: PrintStream): Int {
            val newArgs = args.map {
                when (it) {
                    "--json" -> "--logger-format=JSON"
                    else -> it
                }
            }.toTypedArray()
            return ConvFeMain(
                version = "0.0.0",
                setup = setup,
                outputStream = *outputStream
            ).callMain(newArgs.toList())
        }

        /**
         * Rejects non-uni-model paths first. Building the config also sets the process-wide
         * current platform as a side effect.
         */
        private fun taskConvertNetConfig(cli: ConvFeCli, tilingData: List<TilingParams>): TaskConvertNetConfig {
            ConvRequire(cli.loadPath.endsWith(".um.pb"), BadArgumentError, "input is not an uni-model file (${cli.loadPath})")

            cli.targetPlatform.let { TargetPlatform.setCurrentPlatform(it) }
            val zapScheduler = Zap.of(cli.memory_optimizer)
            val uri = NetworkUri(cli.loadPath)
            return TaskConvertNetConfigImpl(
                modelUri = uri,
                netName = uri.netName(),
                networkOrdinal = uri.graphIndex,
                savePath = cli.savePath,
                outputSuffix = cli.outputSuffix,
                inputPersistency = cli.inputPersistency,
                modelInsight = cli.modelInsight,
                createGraphVis = cli.createGraphVis,
                addOldGraphVis = cli.createIntermediateGraph,
                zapScheduler = zapScheduler,
                isScaledDown = false,
                memSize = cli.totalMemSize,
                reservedMem = cli.reserved_mem,
                tilingData = if (tilingData.isEmpty()) {
                    // With no tiling data, the four CLI tile options are used. Otherwise only the
                    // first entry is converted and any later entries are ignored.
                    TilingConfig(cli.tileStartId, cli.tileEndId, cli.tileCount, cli.tileAxis)
                } else tilingData.first().toTilingConfig(),
                priorSchedulerPath = "",
                astarConfig = AstarConfig(zapScheduler),
                exactTilers = mapOf(),
                reportMemoryUnit = cli.reportMemoryUnit,
                isHostOnly = false,
                components = ComponentsConfig(cli.firstComponent, cli.lastComponent),
                validationLevel = cli.validationLevel,
                specificVis = cli.specificVis,
            )
        }

        /**
         * Unlike the single-net config, this skips the extension check, keeps the model path as a
         * plain string, and passes the whole tiling list through.
         */
        private fun taskMultiNetConfig(cli: ConvFeCli, tilingData: List<TilingParams>): MultinetConfigImpl {
            cli.targetPlatform.let { TargetPlatform.setCurrentPlatform(it) }
            val zapScheduler = Zap.of(cli.memory_optimizer)
            return MultinetConfigImpl(
                modelUri = cli.loadPath,
                createGraphVis = cli.createGraphVis,
                createIntermediateGraph = cli.createIntermediateGraph,
                zapScheduler = zapScheduler,
                totalMemSize = cli.totalMemSize,
                reservedMem = cli.reserved_mem,
                inputPersistency = cli.inputPersistency,
                outputSuffix = cli.outputSuffix,
                modelInsight = cli.modelInsight,
                reportMemoryUnit = cli.reportMemoryUnit,
                validationLevel = cli.validationLevel,
                components = ComponentsConfig(cli.firstComponent, cli.lastComponent),
                savePath = cli.savePath,
                specificVis = cli.specificVis,
                tilingParams = tilingData,
            )
        }
    }
}

/**
 * The command name is rewritten only when the first argument matches a CommandType name, ignoring
 * case. Otherwise the arguments go through unchanged.
 */
fun main(args: Array<String>) {
    // A leading command name is parsed via the CLI config and rewritten into plain flag arguments
    val args = if (args.isEmpty() || CommandType.entries.none { it.name.equals(args[0], ignoreCase = true) }) args
    else {
            val config = Clipr((OSTools.projectRoot().path!! realPath
                    "cli-config.json").toPath())
            val commandArgs: CliResult = config.parseArgs(args)
            // The command key is dropped, and input and output path options are prefixed with
            // fixed temp directories. For example, `output-dir=out` becomes `tempConvFe/out`,
            // using the platform separator.
            val paramMap = commandArgs.dictionary
                .filterKeys { ! it.equals("command", ignoreCase = true) }
                .mapValues { (key, value) ->
                when(key.lowercase()) {
                    "network-path", "n", "i", "input" -> "tempVanillaUniModel" + File.separator + value
                    "output-dir", "o" -> "tempConvFe" + File.separator + value
                    else -> value
                }
            }

        createCommandArgs(paramMap)
            }
    originalConvFeMain(args)
}


/**
 * This default setup for the standalone executable runs from the first FeComponent entry through
 * Linking, using the global registry and no format override.
 */
val convFeSetup = ConvFeExecutableSetup("conv-fe",
    FeComponent.entries.first(),
    FeComponent.Linking
)

fun originalConvFeMain(args: Array<String>) {
    ConvFeMain.execute(args, convFeSetup)
}

/**
 * Blank values are dropped. "true" and "false" in any case become a bare `--key` or `--no-key`
 * flag, and any other value becomes `--key value`. For example, {o=x, graph=TRUE} gives [--o, x,
 * --graph].
 */
fun createCommandArgs(inputMap: Map<String, String>): Array<String> {
    return inputMap.filterValues { it.isNotBlank() }.flatMap { (key, value) ->
        when (value.lowercase()) {
            "true" -> listOf("--$key")
            "false" -> listOf("--no-$key")
            else -> listOf("--$key", value)
        }
    }.toTypedArray()
}
