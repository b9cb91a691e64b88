/*
 * Defines a command-line command that gathers the paths and parse filters for a logic-model
 * generation run and hands them to LogicModelGeneration. runWithLoggerBuilder sets up Logger,
 * calls convert, and reports completion; convert checks the two required paths, fills absent
 * optional values with a placeholder, and builds LogicModelArgs for the run.
 */
package parser.parser_dnn_to_dsp

import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import sdsplogger.SdspLoggerFactory
import sdsplogger.clikt.SdspLoggerCommand

class ParserCommand(
    defaultLoggerContext: String,
    version: String
) : SdspLoggerCommand(defaultLoggerContext, version) {

    private val inputPathArg by option("-f", "--fp", "--input-path", help = "path of fln model directory")

    private val outputPathArg by option("-o", "--op", "--output-path", help = "path to write logic model")

    private val debugModeArg by option("-d", "--debug", "--debug-mode", help = "debug mode").flag()

    private val netIdListArg by option("-n", "--network-list", help = "list of networks to parse separated by ,")

    private val fromArg by option("--from", "--fln-from", help = "from which fln to start parse")

    private val lengthArg by option("--length", "--fln-length", help = "number of flns to parse")

    private val flnListArg by option("-l", "--list", "--fln-list", help = "list of flns to parse separated by ,")

    private val layerTypeArg by option("--lt", "--layer-types", help = "list of layer types to parse separated by ,")

    private val flnTypeArg by option("--flnt", "--fln-types", help = "list of fln types to parse separated by ,")

    private val hwTypeArg by option("--hw", "--target", help = "hw type")

    private val memSizeTypeArg by option("--mem", "--mem_size", help = "l2 memory size")


    /**
     * Logger must be initialised before convert runs so that anything logged during generation
     * goes through the supplied builder.
     */
    override fun runWithLoggerBuilder(logBuilder: SdspLoggerFactory.LogBuilder) {
        Logger.initBuilder(logBuilder)

        try {
            convert()
            // Completion is reported as a single finished step, and only once convert has returned
            // without throwing.
            Logger.notifyProgress(1, 1)
            Logger.progressFinished()
        } catch (e: TypeCastException) {
            Logger.error(e.message)
            Logger.debug(e.message.toString())
            System.exit(SystemExitCode.EXIT_CODE_ARGUMENTS_ISSUE)
        } catch (e: Exception) {
            Logger.error(e.message)
            System.exit(SystemExitCode.EXIT_CODE_ARGUMENTS_ISSUE)
        }
    }

    /**
     * Each parameter defaults to its parsed option, so callers can pass values directly instead of
     * going through the command line.
     */
    fun convert(input: String? = inputPathArg,
                output: String? = outputPathArg,
                debugModeBool: Boolean? = debugModeArg,
                netIdListStr: String? = netIdListArg,
                fromStr: String? = fromArg,
                lengthStr: String? = lengthArg,
                flnListStr: String? = flnListArg,
                layerTypeListStr: String? = layerTypeArg,
                flnTypeListStr: String? = flnTypeArg,
                hwTypeStr: String? = hwTypeArg,
                memSizeStr: String? = memSizeTypeArg) {


        // A missing or empty input or output path stops the run before any arguments are built.
        if (input.isNullOrEmpty() || output.isNullOrEmpty()) {
            throw Exception("Missing arguments")
        }

        val debugMode = if (debugModeBool.toString().isNullOrEmpty()) "empty"
        else debugModeBool.toString()

        // Absent or empty optional strings become the literal "empty", so LogicModelArgs never
        // receives null for them.
        val netIdList = if (netIdListStr.isNullOrEmpty()) "empty"
        else netIdListStr

        val from = if (fromStr.isNullOrEmpty()) "empty"
        else fromStr

        val length = if (lengthStr.isNullOrEmpty()) "empty"
        else lengthStr

        val flnList = if (flnListStr.isNullOrEmpty()) "empty"
        else flnListStr
        var layerTypeList =  if (layerTypeListStr.isNullOrEmpty()) "empty"
        else layerTypeListStr
        var flnTypeList =  if (flnTypeListStr.isNullOrEmpty()) "empty"
        else flnTypeListStr
        var hwType =  if (hwTypeStr.isNullOrEmpty()) "empty"
        else hwTypeStr
        var memSize =  if (memSizeStr.isNullOrEmpty()) "empty"
        else memSizeStr

        // Arguments are positional: output comes before input, and fln types come before layer
        // types, so any new field must match the LogicModelArgs order.
        var logicModelArgs = LogicModelArgs(output, input, debugMode, netIdList, from, length, flnTypeList, layerTypeList, flnList, hwType, memSize)
        var logicModelGeneration = LogicModelGeneration(logicModelArgs)
        logicModelGeneration.exec()


    }
}
