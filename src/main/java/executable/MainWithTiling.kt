@file:JvmName("MainWithTilingKt")

package executable

import com.github.ajalt.clikt.parameters.groups.provideDelegate
import conversion.matches
import java.io.File
import java.io.PrintStream
import sdsplogger.SdspLoggerFactory
import sdsplogger.clikt.SdspLoggerCommand
import ta.TilingAdvisor
import ta.VersionManager
import uni_extensions.common.ExitCodes
import uni_extensions.logging.Logger

/**
 * Runs the conversion once and, if it fails with InsufficientMemory, runs it once more with tiling
 * parameters computed from TilingData.json in the save path.
 */
class MainWithTiling private constructor(
    version: String,
    private val setup: ConvFeExecutableSetup,
    vararg outputStreams: PrintStream
) : SdspLoggerCommand(setup.defaultLoggerContext, version) {
    private val cli by ConvFeCli(setup)
    /**
     * An empty vararg falls back to System.out, so the logger always has at least one stream.
     */
    private val streams = if (outputStreams.isEmpty()) arrayOf(System.out) else arrayOf(*outputStreams)

    override fun runWithLoggerBuilder(logBuilder: SdspLoggerFactory.LogBuilder) {
        Logger.setFactory(logBuilder)
        logBuilder.setOutputStream(*streams)
        var result = ConvFeMain.runConvFe(cli, setup)

        // Only one retry is made; the second result goes to checkResult whatever it is.
        if (result.errorCode() matches ExitCodes.InsufficientMemory) {
            // The !! means the InsufficientMemory code is expected to carry a numeric code.
            Logger.info(result.msg, result.errorCode().code!!)
            // The tiling advisor then logs through the same logger as the command.
            ta.Logger.logger = Logger.logger()
            val tilingData = File(cli.savePath, "TilingData.json")
            val tilingParams = TilingAdvisor.calcTilingParams(tilingData)
            result = ConvFeMain.runConvFe(cli, setup, tilingParams)
        }

        ConvFeMain.checkResult(result)
    }

    companion object {
        /**
         * Call standard main, exiting JVM normally or on error.
         * If the option "--json" is used, logger format is set to JSON.
         * @param [args] sys-args
         * @param [setup] the executable setup
         */
        fun execute(
            args: Array<String>,
            setup: ConvFeExecutableSetup
        ) {
            // "--json" is rewritten to "--logger-format=JSON" before parsing; all other arguments
            // pass through unchanged.
            MainWithTiling(VersionManager.version, setup)
                .sdspMain(args.map { if (it == "--json") "--logger-format=JSON" else it }.toTypedArray())
        }

        /**
         * Run the command with the given arguments and output streams, returning its exit code.
         */
        fun callMain(
            args: Iterable<String>,
            setup: ConvFeExecutableSetup,
            vararg outputStream: PrintStream
        ) = MainWithTiling("0.0.0", setup, *outputStream)
            .callMain(args.map { if (it == "--json") "--logger-format=JSON" else it })
    }
}

/**
 * Call conv_fe with command line arguments.
 */
fun main(args: Array<String>) {
    // Uses the default convFeSetup; the "--json" handling happens in execute.
    MainWithTiling.execute(args, convFeSetup)
}
