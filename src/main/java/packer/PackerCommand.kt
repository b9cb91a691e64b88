package packer

import com.github.ajalt.clikt.parameters.options.option

import kotlin.system.exitProcess

import sdsplogger.SdspLoggerFactory
import sdsplogger.clikt.SdspLoggerCommand

/**
 * Packer main class.
 * This module accepts the argument files of several converters and packs them into a zip file.
 */

class PackerCommand(
    defaultLoggerContext: String,
    version: String
) : SdspLoggerCommand(defaultLoggerContext, version) {
    /**
     * No defaults; presence and emptiness are checked in convert, not by clikt.
     */
    private val outputPath: String? by option(
        "-op", "--output-path",
        help = "path to write packer zip file"
    )

    private val convVersion: String? by option(
        "-cv", "--conv-version",
        help = "convertion version"
    )

    private val argsPathDnnConvPath: String? by option(
        "-ardnnc", "--args-path-dnnconv",
        help = "dnnConv args file"
    )

    private val argsPathDspConvPath: String? by option(
        "-ardspc", "--args-path-dspconv",
        help = "dspConv args file"
    )

    private val argsPathCfgConvPath: String? by option(
        "-arcfgc", "--args-path-cfgconv",
        help = "cfgConv args file"
    )

    private val argsPathOptConvPath: String? by option(
        "-aroptc", "--args-path-optconv",
        help = "optConv args file"
    )

    /**
     * Logger is set up first because both convert and the catch block log.
     */
    override fun runWithLoggerBuilder(logBuilder: SdspLoggerFactory.LogBuilder) {
        Logger.initBuilder(logBuilder)
        try {
            convert()
            // Progress is reported as one completed step, only after convert returns.
            Logger.notifyProgress(1, 1)
            Logger.progressFinished()
        } catch (e: Exception) {
            // catch any exceptions not handled elsewhere, report them and exit.
            Logger.error(e.message)
            // toString turns a missing message into "null", so debug still logs it.
            Logger.debug(e.message.toString())
            // Any failure ends the process with status 1.
            exitProcess(1)
        }
    }

    /**
     * Perform packing of multiple artifacts
     *
     * @param argsPathDnnConv path for dnnconverter argument file
     * @param argsPathDspConv path for dspconverter argument file
     * @param argsPathCfgConv path for cfgconverter argument file
     * @param argsPathOptConv path for optconverter argument file
     * @param output output path
     * @param converterVersion converter version
     */
    fun convert(
        argsPathDnnConv: String? = argsPathDnnConvPath,
        argsPathDspConv: String? = argsPathDspConvPath,
        argsPathCfgConv: String? = argsPathCfgConvPath,
        argsPathOptConv: String? = argsPathOptConvPath,
        output: String? = outputPath,
        converterVersion: String? = convVersion,
    ) {
        // Defaults are the parsed options; all six are required and an empty string counts as
        // missing.
        if (argsPathDnnConv.isNullOrEmpty()
            || argsPathDspConv.isNullOrEmpty()
            || argsPathCfgConv.isNullOrEmpty()
            || argsPathOptConv.isNullOrEmpty()
            || output.isNullOrEmpty()
            || converterVersion.isNullOrEmpty()
        )
            // Does not say which argument is missing; runWithLoggerBuilder catches it and exits.
            throw Exception("Missing arguments")

        // Array order is dsp, cfg, dnn, opt, unlike the parameter order.
        Packer(
            output, converterVersion, *arrayOf(
                argsPathDspConv,
                argsPathCfgConv,
                argsPathDnnConv,
                argsPathOptConv
            )
        )
    }
}
