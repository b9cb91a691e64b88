/*
 * Defines the sdspconv command line on top of clikt. Each option is a delegated property that is
 * null or false when not given, so the cfg json's value survives the merge. After parsing, run
 * builds the cfg, prepares the output folder, reads the sub-program launchers, starts the logger
 * and hands the cfg to StateMachine. The companion's lateinit launcher paths are usable only after
 * readExecs has run. fixedMain wraps all of this and turns each failure into a process exit code.
 */
package sdsp.app

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.nullableFlag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.switch
import com.github.ajalt.clikt.parameters.types.enum
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import message.RuntimeExceptionMessage
import org.apache.logging.log4j.Level
import sdsp.app.component.ConvBeComponent
import sdsp.app.component.ConvFeComponent
import sdsp.app.component.ConverterFm2LmComponent
import sdsp.app.component.ConverterPackerComponent
import sdsp.app.component.TilingAdvisorComponent
import sdsp.app.logging.CFGPathMessage
import sdsp.app.logging.EISCLMessage
import sdsp.app.logging.InvalidFileLocationException
import sdsp.app.logging.InvalidJsonFileException
import sdsp.app.logging.Logger
import sdsp.app.logging.NIPDMessage
import sdsp.app.logging.OutputDirectoryExistsException
import sdsp.app.logging.StartMessage
import sdsp.app.utils.ContextManager
import sdsp.app.utils.Files
import sdsp.app.utils.OSHelper
import sdsp.app.utils.VersionsManager
import sdsp.app.utils.WorkingDirectoryManager
import sdsplogger.ErrorCode
import sdsplogger.SdspLogger

const val versionsPropertyFile = "version.properties"
const val execPropertyFilename = "exec.properties"
const val execPropertyFilenameWin = "exec_win.properties"
const val innerVersionsPropertyFile = "inner.version.properties"
/**
 * Spellings of the three-way switches built by triState; the null spelling leaves the setting to
 * the cfg json or its default.
 */
const val inputPersistencyStr = "--input-persistency"
const val noInputPersistencyStr = "--no-input-persistency"
const val nullInputPersistencyStr = "--null-input-persistency"
const val nullAutoTilingStr = "--null-auto-tiling"
const val autoTilingStr = "--auto-tiling"
const val noAutoTilingStr = "--no-auto-tiling"
const val nullProgressIndicationStr = "--null-progress-indication"
const val progressIndicationStr = "--progress-indication"
const val noProgressIndicationStr = "--no-progress-indication"
const val sdspconvStr = "sdspconv"
const val testModeStr = "--test-mode"
/**
 * Name of the file that --cfg-example writes into the given folder.
 */
const val sampleConfigFileName = "sdspconv-cfg-example.json"
/**
 * Network file ending; searchUniModelInDir looks for the same ending inside a network folder.
 */
const val unimodelExt = ".um.pb"

/**
 * The sdspconv command: buildCfg merges the command line over the cfg json (ConfigOnlyConvMain
 * stops there), and run converts with the sub-programs named in the environment folder's
 * exec.properties.
 */
open class ConvMain(private val editCfg: (String) -> String = { it }) : CliktCommand(name = sdspconvStr) {
    // Must name an existing file, not a folder. The path is made absolute, so CFGPathMessage and
    // NIPDMessage log a full path.
    private val cfgFile by option("-c", "--cfg", help = "configuration json file")
        .file(mustExist = true, canBeDir = false).convert { it.absoluteFile }
    // A network given here replaces the cfg json's network list, with ordinal 0. withNetwork
    // refuses it when the json lists more than one network.
    private val network by option("-n", "--network", help = "network file ($unimodelExt) or a folder holding one")
    private val output by option("-o", "--output", help = "output folder")
    // Flags are false when absent, and the with* methods then keep the cfg json's value, so a flag
    // can only switch a setting on.
    private val overwriteOutput by option("--overwrite-output", help = "write into an existing output folder").flag()
    private val vis by option("--vis", help = "write visualization files (keeps the temporary folders)").flag()
    // Given values override the cfg json; when neither sets them, applyDefaultsForCfg takes them
    // from the target.
    private val memSize by option("--mem-size", help = "memory size in bytes").int()
    private val reservedMem by option("--reserved-mem", help = "reserved memory in bytes").int()
    // Matched case-insensitively by toMemoryUnits; an unknown unit throws InvalidOptionException
    // listing the valid names.
    private val reportSizeUnit by option("--report-size-unit", help = "memory report unit: B, K, M or H")
        .convert { it.toMemoryUnits() }
    private val memoryReport by option("--memory-report", help = "stop after the memory report").flag()
    // Kept as text; ConvMainCfg parses it as hexadecimal only when it builds the back-end
    // arguments.
    private val graphMemoryOptimization by option("--graph-memory-optimization", help = "graph memory optimization mask, e.g. 0x80000003")
    private val target by option("--target", help = "target chip").enum<Target>()
    private val keepTemp by option("--keep-temp", help = "keep the temporary folders").flag()
    // Choices are the enum names in lower case with '_' written as '-', e.g. TEXT_PROGRESS_BAR is
    // typed text-progress-bar.
    private val loggerFormat by option("--logger-format", help = "json or text (text-progress-bar is deprecated)")
        .enum<LoggerFormat> { it.name.lowercase().replace('_', '-') }
    // Each choice is spelled as its level's toString().
    private val validationLevel by option("--validation-level", help = "standard, high or max").enum<ValidationLevel> { it.toString() }
    private val loggerLevel by option("--logger-level", help = "log level, e.g. info or debug")
        .convert { Level.toLevel(it, null) ?: fail("unknown level $it") }
    // Holds the text "true", "false" or "null", or null when no spelling is given. In buildCfg,
    // toBooleanStrictOrNull maps both "null" and absent to null.
    private val progressIndication by triState(progressIndicationStr, noProgressIndicationStr, nullProgressIndicationStr, "show the progress")
    private val loggerContext by option("--logger-context", help = "context of the log messages")
    private val autoTiling by triState(autoTilingStr, noAutoTilingStr, nullAutoTilingStr, "run the tiling advisor when the network does not fit (default on)")
    private val modelInsight by option("--model-insight", help = "write model insight files").flag()
    // nullableFlag gives null when absent, so the cfg json's measure-time is kept; when given it
    // is true.
    private val measureTime by option("--measure-time", help = "measure the run time").nullableFlag()
    private val showCommand by option("--show-command", help = "log the sub-program commands").flag()
    // Tile options reach only the single network; withNetworkParams refuses them when the cfg
    // lists several networks.
    private val tileAxis by option("--tileaxis", help = "tiling axis").int().convert { it.toShort() }
    private val tileCount by option("--tilecount", help = "number of tiles").int()
    private val tileStart by option("--tilestart", help = "first tiled layer")
    private val tileEnd by option("--tileend", help = "last tiled layer")
    private val inputPersistency by triState(inputPersistencyStr, noInputPersistencyStr, nullInputPersistencyStr, "keep the network input (default on)")
    // The help text lists the MemoryOptimizer names; toMemoryOptimizer matches the value ignoring
    // case.
    private val memoryOptimizer by option("--memory-optimizer", help = MemoryOptimizer.entries.joinToString())
        .convert { it.toMemoryOptimizer() }
    // When given, run writes the example file and returns before any cfg is built.
    private val cfgExample by option("--cfg-example", help = "write $sampleConfigFileName into this folder and exit")
    private val testMode by option(testModeStr, hidden = true).flag()

    /** A switch in three spellings: on, off, and not given (the cfg json or the default decides). */
    private fun triState(on: String, off: String, unset: String, help: String) =
        option(help = help).switch(on to "true", off to "false", unset to "null")

    // Runs at construction, before any parsing, so help text, the environment folder and --version
    // are ready when parse starts.
    init {
        context { localization = HelpLocalization() }
        // The environment folder is the folder holding this class's jar or class directory;
        // exec.properties is looked up there.
        WorkingDirectoryManager.envDir =
            File(ConvMain::class.java.protectionDomain.codeSource.location.toURI()).parentFile.absolutePath
        // An eager option is handled as soon as it is parsed. The PrintMessage thrown below is a
        // CliktError, which fixedMain catches and prints.
        eagerOption("--version", help = "Show the version and exit") {
            // Runs first, so the lateinit launcher paths are set before any component below could
            // read them.
            readExecs()
            // Then each sub-program's own version, one line per component.
            val components = listOf(ConvFeComponent(), ConverterFm2LmComponent(), ConvBeComponent(), ConverterPackerComponent(), TilingAdvisorComponent())
            // The first line holds sdspconv, the supplied version and the build version in
            // parentheses.
            throw PrintMessage((listOf("$sdspconvStr ${VersionsManager.sdspconvSuppliedVersion} (build ${VersionsManager.selfSdspconvVersion})") +
                components.map { "${it.componentName}: ${it.runVersionRetrieval()}" }).joinToString("\n"))
        }
    }

    // A SerializationException (unknown key, bad value) is an IllegalArgumentException too.
    private fun readCfg(file: File): ConvMainCfg = try {
        // editCfg rewrites the raw json text before decoding; the default returns it unchanged.
        Json.decodeFromString(ConvMainCfg.serializer(), editCfg(file.readText()))
    } catch (e: IllegalArgumentException) {
        // The decoder's message, or the file path when there is none, becomes the error text.
        throw InvalidJsonFileException(e.message ?: file.path)
    }

    /** The checked cfg: the cfg json with the command line over it and the defaults filled in. */
    fun buildCfg(): ConvMainCfg {
        // Without --cfg, fileCfg is null and every setting starts from an empty ConvMainCfg. When
        // the json has no networks, validateNetworksInputPersistency throws, and runCatching
        // counts that as no warning.
        val fileCfg = cfgFile?.let { readCfg(it) }
        // Checked before any copy, which forgets the deprecated key.
        noInputPersistencyWarned = fileCfg != null && runCatching { !fileCfg.validateNetworksInputPersistency() }.getOrDefault(false)
        // Each with* step returns the cfg unchanged when its command-line value is unset, so the
        // command line overrides the json and json values survive otherwise. withNetwork runs
        // before withNetworkParams, which edits the first network of the resulting list.
        val cfg = (fileCfg ?: ConvMainCfg())
            .withNetwork(network?.let { Network(it, 0) })
            .withNetworkParams(tileAxis, tileCount, tileStart, tileEnd, inputPersistency?.toBooleanStrictOrNull(), memoryOptimizer)
            .withVis(vis).withMemSize(memSize).withReservedMem(reservedMem).withReportSizeUnit(reportSizeUnit)
            .withMemoryReport(memoryReport).withGraphMemoryOptimization(graphMemoryOptimization)
            .withTarget(target?.toInternal()).withOverwriteOutput(overwriteOutput).withKeepTemp(keepTemp)
            .withLoggerFormat(loggerFormat).withValidationLevel(validationLevel).withLoggerLevel(loggerLevel)
            .withProgressIndication(progressIndication?.toBooleanStrictOrNull()).withLoggerContext(loggerContext).withAutoTiling(autoTiling?.toBooleanStrictOrNull())
            .withModelInsight(modelInsight).withProfiler(measureTime).withShowCommand(showCommand)
            .withOutput(output)
        // Networks and output must be set by now, from either source, and each network path must
        // exist. This runs before folders are searched.
        cfg.validateCfg()
        // A folder path becomes the single .um.pb file inside it, so the checks below and all
        // later steps see file paths.
        val found = cfg.searchUniModelInDir()
        if (!found.validateUniqueOrdinals()) throw InvalidJsonFileException("Networks ordinals must be unique")
        if (!found.validateNetworksCorrectTiling()) throw InvalidJsonFileException("Each network needs both tilestart and tileend, or neither")
        // Uses the cfg file's name, or the first network's name without --cfg;
        // generateConversionName needs it when there are several networks.
        found.setFileName(cfgFile?.name)
        // Defaults are filled only after the checks. fixKeepTemp then turns keepTemp on when vis
        // is on, and notifyCfgInformation queues the experimental and deprecated messages that run
        // logs.
        return found.applyDefaultsForCfg().fixKeepTemp().apply { notifyCfgInformation() }
    }

    // Set in buildCfg and read in run once the logger exists, so the warning is logged after the
    // start message.
    private var noInputPersistencyWarned = false

    override fun run() {
        // The example path returns before buildCfg, so --cfg-example needs no network or output.
        cfgExample?.let { return writeCfgExample(File(it, sampleConfigFileName)) }
        val cfg = buildCfg()
        val out = File(cfg.output())
        // An existing folder is an error unless overwrite-output is true; null counts as off.
        if (out.exists() && cfg.overwriteOutput != true) throw OutputDirectoryExistsException(out.path)
        out.mkdirs()

        // Launchers must be read before StateMachine starts the sub-programs.
        readExecs()
        // The logger context falls back to the command name.
        ContextManager.context = cfg.loggerContext ?: sdspconvStr

        // The sanitizer labels absolute network and output parent folders in the logs; a null
        // profilerOn counts as off.
        Logger.init(ContextManager.context, cfg.isLogJsonMode(), cfg.logLevelRetrieverLog4J(), cfg.showProgressBar(),
            sanitizerMap = cfg.deriveSanitizer(), profilerOn = cfg.profilerOn == true)
        Logger.set(sdspconvStr)
        logger.message(StartMessage())
        cfgFile?.let { logger.message(CFGPathMessage(it.path)) }
        cfg.messagesForLogger.forEach { logger.message(it) }
        // cfgFile is non-null here, because the warning flag is set only when a cfg json was read.
        if (noInputPersistencyWarned) logger.message(NIPDMessage(cfgFile!!.path))

        StateMachine.run(cfg)
    }

    /** The sub-programs' launchers, as exec.properties in the environment folder names them. */
    private fun readExecs() {
        // The Windows or the other exec file is picked by operating system. A key whose value is
        // null makes !! throw a NullPointerException, and with no logger yet fixedMain rethrows
        // it.
        val props = Files(WorkingDirectoryManager.envDir, if (OSHelper.isWindows()) execPropertyFilenameWin else execPropertyFilename).parseProperties()
        convfeExec = props.getValue("convfe")!!
        converterFm2LmExec = props.getValue("converter-fm2lm")!!
        convbeExec = props.getValue("convbe")!!
        packerExec = props.getValue("converter-packer")!!
        tilingAdvisorExec = props.getValue("tiling-advisor")!!
    }

    /** An example cfg: one network and every default written out. */
    private fun writeCfgExample(file: File) {
        // An existing example file is never overwritten.
        if (file.exists()) throw InvalidFileLocationException(file.path)
        // The example names network net.um.pb with ordinal 0 and output out. applyDefaultsForCfg
        // fills the rest, including memory sizes from the default target.
        val example = ConvMainCfg(networks = listOf(Network("net$unimodelExt", 0)), output = "out").applyDefaultsForCfg()
        // encodeDefaults writes fields that hold their default values, and explicitNulls = false
        // leaves null fields out.
        file.writeText(Json { prettyPrint = true; encodeDefaults = true; explicitNulls = false }.encodeToString(ConvMainCfg.serializer(), example))
        echo("Wrote ${file.path}")
    }

    /**
     * Parses and runs without clikt's own exit: a failure is logged (to stderr while there is no
     * logger yet) and the process ends with its error code's return value.
     */
    fun fixedMain(args: Array<String>) {
        // code is 0 on success; each catch below chooses a return value.
        val code = try {
            parse(args)
            // After a normal parse and run, the logger is shut down in validated mode.
            Logger.shutDownValidated()
            0
        } catch (e: CliktError) {
            // Covers usage errors and the PrintMessage from --version; echoFormattedHelp prints
            // the message or the help.
            echoFormattedHelp(e)
            e.statusCode
        } catch (e: RuntimeExceptionMessage) {
            // Errors thrown before Logger.init, such as a bad cfg json in buildCfg, go to stderr.
            if (Logger.isInitialized()) logger.message(e.errorMessage) else System.err.println(e.errorMessage)
            Logger.shutDownUnvalidated()
            e.errorMessage.errorCode.returnValue
        } catch (e: Exception) {
            // Without a logger, an unexpected exception is rethrown out of main.
            if (!Logger.isInitialized()) throw e
            logger.message(EISCLMessage(e.toString()))
            Logger.shutDownUnvalidated()
            ErrorCode.GeneralError.returnValue
        }
        // Only a failure calls exitProcess; success returns normally.
        if (code != 0) exitProcess(code)
    }

    companion object {
        /**
         * A getter, so each access calls Logger.get() anew.
         */
        val logger: SdspLogger get() = Logger.get()

        /** Launchers of the sub-programs, relative to the environment folder. */
        lateinit var convfeExec: String
        lateinit var converterFm2LmExec: String
        lateinit var convbeExec: String
        lateinit var packerExec: String
        lateinit var tilingAdvisorExec: String
    }
}
