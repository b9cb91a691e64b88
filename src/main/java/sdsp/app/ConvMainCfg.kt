/*
 * Holds the conversion settings decoded from the cfg json and merged with the command line, and
 * turns them into arguments and an input XML for the sub-programs. Every with* method returns this
 * when its input is unset and otherwise returns a copy, so settings change by copying. Within this
 * class, the mutable parts are cfgFileName and messagesForLogger. Annotations on the constructor
 * parameters feed two passes: applyDefaults fills unset fields, and notifyCfgInformation turns the
 * experimental and deprecated annotations into log messages.
 */
package sdsp.app

import java.io.File
import message.IMessage
import org.apache.logging.log4j.Level
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import sdsp.app.component.BasicComponent
import sdsp.app.logging.ConvMainDeprecated
import sdsp.app.logging.ConvMainDeprecatedValue
import sdsp.app.logging.ConvMainExperimental
import sdsp.app.logging.DFISMessage
import sdsp.app.logging.EFISMessage
import sdsp.app.logging.InvalidJsonFileException
import sdsp.app.logging.InvalidOptionException
import sdsp.app.logging.MultipleUniModelFoundInDirException
import sdsp.app.logging.NoUniModelFoundInDirException
import sdsp.app.logging.validateNullParameter
import sdsp.app.utils.DefaultManager
import sdsp.app.utils.DefaultValidationLevel
import sdsp.app.utils.DefaultValueBoolean
import sdsp.app.utils.DefaultValueLoggerFormat
import sdsp.app.utils.DefaultValueLoggerLevel
import sdsp.app.utils.DefaultValueMemoryUnits
import sdsp.app.utils.DefaultValueString
import sdsp.app.utils.DefaultValueTarget
import sdsp.app.utils.Files
import sdsp.app.utils.Hexadecimal
import sdsp.app.utils.LevelSerializer
import sdsp.app.utils.NoDefaultNeeded
import uni.model.model.UniModel

/**
 * Any casing of an entry name matches; an unknown name throws InvalidOptionException listing every
 * entry.
 */
fun String.toMemoryOptimizer(): MemoryOptimizer =
    try {
        MemoryOptimizer.valueOf(uppercase())
    } catch (e: IllegalArgumentException) {
        throw InvalidOptionException("MemoryOptimizer", this, MemoryOptimizer.entries.map { it.name })
    }

/**
 * Same matching for MemoryUnits, e.g. "h" gives H.
 */
fun String.toMemoryUnits(): MemoryUnits =
    try {
        MemoryUnits.valueOf(uppercase())
    } catch (e: IllegalArgumentException) {
        throw InvalidOptionException("MemoryUnits", this, MemoryUnits.entries.map { it.name })
    }

@Serializable
data class ConvMainCfg(
    @NoDefaultNeeded private val networks: List<Network>? = null,
    @NoDefaultNeeded private val output: String? = null,
    @DefaultValueBoolean(false) @SerialName("overwrite-output") val overwriteOutput: Boolean? = null,
    @NoDefaultNeeded val vis: Boolean = false,
    @NoDefaultNeeded @SerialName("mem-size") val memSize: Int? = null,
    @NoDefaultNeeded @SerialName("reserved-mem") val reservedMem: Int? = null,
    @DefaultValueMemoryUnits(MemoryUnits.H) @SerialName("report-size-unit") val reportSizeUnit: MemoryUnits? = null,
    @DefaultValueBoolean(false) @SerialName("memory-report") val memoryReport: Boolean? = null,
    @DefaultValueString(graphMemoryOptimizationDefaultValue)
    @SerialName("graph-memory-optimization")val graphMemoryOptimizationStr: String? = null,
    @DefaultValueTarget(Target.IMX500) val target: Target? = null,
    @SerialName("keep-temp")val keepTemp: Boolean = false,
    @DefaultValueLoggerFormat(LoggerFormat.TEXT) @ConvMainDeprecatedValue(deprecatedValue = deprecateLoggerFormat, additionalInfo = "Use --progress-indication flag instead.")
    @SerialName("logger-format") val loggerFormat: LoggerFormat? = null,
    @DefaultValidationLevel(ValidationLevel.STANDARD)@SerialName("validation-level")  val validationLevel: ValidationLevel? = null,
    @DefaultValueLoggerLevel("INFO") @SerialName("logger-level") @Serializable(with = LevelSerializer::class) val loggerLevel: Level? = null,
    @DefaultValueBoolean(false)@SerialName("progress-indication") val progressIndication: Boolean? = null,
    @NoDefaultNeeded @SerialName("logger-context") val loggerContext: String? = null,
    @DefaultValueBoolean(true)@SerialName("auto-tiling") val autoTiling: Boolean? = null,
    @DefaultValueBoolean(false)@SerialName("model-insight") val modelInsight: Boolean? = null,
    @Transient val showCommand: Boolean = false,
    @DefaultValueBoolean(false)@SerialName("measure-time") val profilerOn:Boolean? = null,
    // A constructor parameter, so copy() and every with* method keep it; setFileName sets it.
    @Transient @NoDefaultNeeded private var cfgFileName: String? = null,
) : DefaultManager {
    companion object {
        /**
         * Byte counts: 8388480 is 128 bytes under 8 MiB, and 50331520 is 128 bytes under 48 MiB.
         */
        const val memSizeDefaultValue8MB = 8388480
        const val memSizeDefaultValue48MB = 50331520
        const val reservedMemDefaultValue1KB = 1024
        const val reservedMemDefaultValue1MB = 1048576 // 2^20
        /**
         * Text form of the mask; only getGraphMemoryOptimization parses it, with Hexadecimal.
         */
        const val graphMemoryOptimizationDefaultValue = "0x80000003"
        val targetDefaultValue = Target.IMX500
        val validationLevelDefaultValue = ValidationLevel.STANDARD
        val loggerFormatDefaultVal = LoggerFormat.TEXT
        val loggerLevelDefault = Level.INFO
        /**
         * Compared, ignoring case, by the deprecated-value annotation on loggerFormat.
         */
        const val deprecateLoggerFormat = "TEXT_PROGRESS_BAR"
        val reportSizeUnitDefaultValue = MemoryUnits.H

        /**
         * e.g. "/a/out/" becomes "/a/out", which then equals File("/a/out/").absolutePath.
         */
        private fun cleanPath(path: String) = if (path.endsWith("/")) path.dropLast(1) else path // to unify paths at the end we are cleaning the slash at the end and the comparison is done upon it.
    }

    // A body property, so copy() does not carry it: messages must be collected on the final cfg,
    // which is why buildCfg calls notifyCfgInformation last.
    @kotlinx.serialization.Transient
    val messagesForLogger: MutableList<IMessage> = mutableListOf()

    // Null when no mask is set, so asArgListForConvBe leaves out -graph_mem_opt.
    private fun getGraphMemoryOptimization(): Long? {
        return when (graphMemoryOptimizationStr != null) {
            true -> with(Hexadecimal) { graphMemoryOptimizationStr.castToInt() }
            false -> null
        }
    }

    // Must run after the command line is merged, since networks and output may come from either
    // source. Paths are checked as given, before folders are resolved.
    fun validateCfg() {
        validateNullParameter(networks, "SDSPconv must get network if doesn't appear in cfg file")
        validateNullParameter(output, "SDSPconv must get output path if doesn't appear in cfg file")
        val nonExistedNetworks = networks().filter { !File(it.path).exists() }.map { it.path }
        if (nonExistedNetworks.isNotEmpty())
            throw InvalidJsonFileException("Networks files weren't found: $nonExistedNetworks")
    }

    // These throw a NullPointerException when the field is missing, so they belong after
    // validateCfg.
    fun networks() = networks!!
    fun output() = output!!
    fun setFileName(s: String?) {
        // With an empty network list and no name, first() throws.
        cfgFileName = s ?: networks().first().networkName
    }

    // A network path naming a folder is replaced by the absolute path of the one .um.pb file
    // inside it; zero or several such files throw. File paths stay as they are.
    fun searchUniModelInDir(): ConvMainCfg {
        val nets = networks?.map {
            if (File(it.path).isDirectory) {
                val innerUnimodel = File(it.path).listFiles()!!.filter { innerFile -> innerFile.name.endsWith(".um.pb") }
                if (innerUnimodel.size != 1) {
                    if (innerUnimodel.isEmpty())
                        throw NoUniModelFoundInDirException(it.path)
                    else
                        throw MultipleUniModelFoundInDirException(it.path)
                }
                val absolutePath = innerUnimodel.first().absolutePath
                it.copy(path = absolutePath)
            } else {
                it
            }
        }
        // A null network list stays null.
        return copy(networks = nets)
    }

    // A command-line network replaces a json list of zero or one network and is refused when the
    // json lists two or more.
    fun withNetwork(n: Network?) = when (n == null) {
        true -> this
        false -> {
            if (networks != null && networks.size > 1)
                throw InvalidOptionException("WithNetwork: You cannot put command line argument for network when multiple networks exist in cfg file")
            copy(networks = listOf(n))
        }
    }

    fun withNetworkParams(
        tileAxis: Short?,
        tileCount: Int?,
        tileStart: String?,
        tileEnd: String?,
        inputPersistency: Boolean?,
        memoryOptimizer: MemoryOptimizer?
    ): ConvMainCfg {
        // Returns this when no network option was given. Otherwise all given values go to the
        // first network, and a list of more than one network is refused.
        return when {
            (tileAxis == null && tileCount == null && tileStart == null && tileEnd == null && inputPersistency == null && memoryOptimizer == null) -> this
            else -> {
                if (networks().size > 1)
                    throw InvalidOptionException("NetworkParams: You cannot put command line argument for network when multiple networks exist in cfg file")
                val network = networks().first().withInputPersistency(inputPersistency)
                        .withTileAxis(tileAxis)
                        .withTileCount(tileCount)
                        .withTileStart(tileStart)
                        .withTileEnd(tileEnd)
                        .withMemoryOptimizer(memoryOptimizer)
                copy(networks = listOf(network))
            }
        }
    }

    // Boolean flags only switch a setting on: a false from the command line keeps the json's
    // value.
    fun withVis(c: Boolean) = when {
        (c) -> copy(vis = true)
        else -> this
    }

    fun withMemSize(i: Int?) = when {
        (i != null) -> copy(memSize = i)
        else -> this
    }

    fun withReportSizeUnit(m: MemoryUnits?) = when {
        (m != null) -> copy(reportSizeUnit = m)
        else -> this
    }

    fun withTarget(s: Target?) = when {
        (s != null) -> copy(target = s)
        else -> this
    }

    fun withOverwriteOutput(c: Boolean) = when {
        (c) -> copy(overwriteOutput = true)
        else -> this
    }

    fun withMemoryReport(c: Boolean) = when {
        (c) -> copy(memoryReport = true)
        else -> this
    }

    fun withReservedMem(i: Int?) = when {
        (i != null) -> copy(reservedMem = i)
        else -> this
    }

    fun withGraphMemoryOptimization(s: String?): ConvMainCfg = when {
        (s != null) -> copy(graphMemoryOptimizationStr = s)
        else -> this
    }

    fun withValidationLevel(s: ValidationLevel?) = when {
        (s != null) -> copy(validationLevel = s)
        else -> this
    }

    // Falls back to the json output, then makes the path absolute against the working directory,
    // so a relative json output is resolved too.
    fun withOutput(s: String?): ConvMainCfg {
        val o = s ?: output
        return when {
            (o == null) -> this
            else -> copy(output = File(o).absolutePath)
        }
    }

    fun withKeepTemp(c: Boolean) = when {
        c -> copy(keepTemp = true)
        else -> this
    }

    fun withLoggerFormat(s: LoggerFormat?) = when {
        s != null -> copy(loggerFormat = s)
        else -> this
    }

    // vis implies keepTemp; buildCfg calls this after defaults are applied.
    fun fixKeepTemp() = when {
        vis -> copy(keepTemp = true)
        else -> this
    }

    fun withLoggerLevel(l: Level?) = when {
        (l != null) -> copy(loggerLevel = l)
        else -> this
    }

    fun withAutoTiling(c: Boolean?) = when {
        (c != null) -> copy(autoTiling = c)
        else -> this
    }

    fun withModelInsight(c: Boolean) = when {
        (c) -> copy(modelInsight = true)
        else -> this
    }

    fun withProgressIndication(c: Boolean?) = when {c!= null -> copy(progressIndication = c)
        else -> this}

    fun withProfiler(p: Boolean?) = when {(p != null) -> copy(profilerOn = p)
        else -> this}

    fun withLoggerContext(s: String?) = when {(s!= null) -> copy(loggerContext = s)
        else -> this
    }
    // Unlike the flags, this always overwrites, so only the command line sets showCommand.
    fun withShowCommand(b:Boolean)= this.copy(showCommand = b)

    //These params are passed to FE
    fun asArgListForConvFe(inputDir: String, xmlPath: String? = null): String {
        // With xmlPath, the network list comes from that XML file and reserved memory is left out,
        // since generateXMLFileForConversionForUniModel writes reserved_memory there. Otherwise
        // the first network supplies its own arguments. Unset values add an empty string. For
        // example, reservedMem 1024 without xmlPath adds --reserved_mem 1024.
        val cmdBuilder = BasicComponent.CommandBuilder()
        cmdBuilder
            .run {
                when (xmlPath != null) {
                    true -> add("-n", Files(xmlPath).fileIntegratedInBashCommand)
                    false -> add(networks().first().asArgListForConvFe(inputDir))
                }
            }
            .add(target?.let { "--target $it" } ?: "")
            .add(when (vis) {true -> "--vis" else -> ""})
            .add(when (modelInsight == true) {true -> "--model-insight" else -> ""})
            .add("--logger-level", this.logLevelRetrieverLog4J().toString())
            .add(memSize?.let { "--mem_size $it" } ?: "")
            .add(reportSizeUnit?.let { "--report_size_unit $it" } ?: "")
            .add((if (xmlPath != null) "" else reservedMem?.let { "--reserved_mem $reservedMem" }) ?: "")
            .add(validationLevel?.let { "--validation-level $it" } ?: "")
        return cmdBuilder.build()
    }

    // With several networks, cfgFileName must already be set by setFileName; an empty list gives
    // "sdspconv".
    fun generateConversionName(): String = when {
        /**
         * With multiple networks, the part of [cfgFileName] before the first '.' is used as the name.
         */
        networks().size > 1 -> this.cfgFileName!!.split(".").first()
        networks().size == 1 -> networks().first().networkName
        else -> "sdspconv"
    }

    //These params are passed to FM2LM
    fun asArgListForConvFm2Lm(): String {
        // FM2LM gets only the target, the log level and the memory size.
        return BasicComponent.CommandBuilder()
            .add(target?.let { "--target $it" } ?: "")
            .add("--logger-level", logLevelRetrieverLog4J().toString())
            .add(memSize?.let { "--mem_size $it" } ?: "")
            .build()
    }

    //These params are passed to BE
    fun asArgListForConvBe(): String {
        // The memory mask reaches the back end only when it is set.
        return BasicComponent.CommandBuilder()
            .add(target?.let { "--target $it" } ?: "")
            .add("--logger-level", logLevelRetrieverLog4J().toString())
            .add(getGraphMemoryOptimization()?.let { "-graph_mem_opt $it" } ?: "")
            .build()
    }

    // Ordinals go into a set, so any repeat shrinks it, e.g. ordinals 0, 1, 1 give two set entries
    // for three networks.
    fun validateUniqueOrdinals(): Boolean {
        val networksOrd = networks().map { it.ordinal }.toSet()
        return networksOrd.size == networks().size
    }

    fun isLogJsonMode() = loggerFormat == LoggerFormat.JSON

    // Either the TEXT_PROGRESS_BAR format or progressIndication true shows the bar; null counts as
    // off.
    fun showProgressBar() = loggerFormat == LoggerFormat.TEXT_PROGRESS_BAR || progressIndication == true

    // Only checked with several networks, so a single network may set just one of tilestart and
    // tileend.
    fun validateNetworksCorrectTiling(): Boolean {
        if (networks().size > 1) {
            networks().forEach {
                if ((it.tileStart != null) xor (it.tileEnd != null)) {
                    return false // in case that one of them exists and the other doesn't
                }

            }
        }
        return true
    }

    // True when no network asks for the no-input-persistency warning; buildCfg calls it on the
    // json cfg before any merge.
    fun validateNetworksInputPersistency(): Boolean = networks().none { it.warningNeededForNoInputPersistency }

    // INFO applies while loggerLevel is unset.
    fun logLevelRetrieverLog4J(): Level {
        return loggerLevel ?: Level.INFO
    }

    //Builds the <tiling> element from the network's tiling parameters
    fun generateXMLStringForTiling(network: Network): String {
        // Every attribute is written, empty when unset, e.g. tileCount 4 and tileAxis 1 alone give
        // <tiling  tilecount="4" tilestart="" tileend="" tileaxis="1"/>.
        val innerParams =
                (network.tileCount?.let { " tilecount=" + '"' + it.toString() + '"' } ?: " tilecount=" + '"' + '"') +
                (network.tileStart?.let { " tilestart=" + '"' + it + '"' } ?: " tilestart=" + '"' + '"') +
                (network.tileEnd?.let { " tileend=" + '"' + it + '"' } ?: " tileend=" + '"' + '"') +
                (network.tileAxis?.let { " tileaxis=" + '"' + it.toString() + '"' } ?: " tileaxis=" + '"' + '"')
        return "<tiling " + innerParams + "/" + ">"
    }
        // Writes the ConvFe input XML with one network element per UniGraph, matched to the cfg
        // network of the same name. first throws NoSuchElementException when a graph has no such
        // network. Each path points into the UniModel file as path:ordinal.
        fun generateXMLFileForConversionForUniModel(uniModel: UniModel, uniModelPath: String, outputPath: String) {
        val uniGraphToNetwork = HashMap<String, Network?>()
        uniModel.uniGraphs.forEach { item ->
            val relevantNetwork = networks().first { it.networkName == item.name }
            uniGraphToNetwork[item.id] = relevantNetwork
        }

        // e.g. graph id g1, ordinal 0 and name a in file m.um.pb, with no tiling and no optimizer,
        // gives <network id="g1" ordinal="0" type="unknown" name="a" path="m.um.pb:0"
        // input_persistency="true" />.
        val networksDetailStr = uniModel.uniGraphs.map { uniGraph ->
            val network = uniGraphToNetwork[uniGraph.id]!!
            val withTilingEnable = network.isWithTilingParams
            // Without tiling, the element closes itself with "/>"; with tiling, a tiling child and
            // </network> follow.
            val withoutTilingParams = "/>".takeIf { !withTilingEnable } ?: ""
            // Input persistency is false only when the network sets false; null is written as
            // true.
            val inputPersistencyDetails =
                if (network.inputPersistency != false) " input_persistency=" + '"' + "true" + '"' + " "
                else " input_persistency=" + '"' + "false" + '"' + " "
            val memoryOptimizerDetail = network.memoryOptimizer
                ?.let { " memory-optimizer=" + '"' + it.toString() + '"' } ?: ""
            val tilingDetails = if (withTilingEnable) {
                "> " + generateXMLStringForTiling(network) + " </network>"
            } else {
                ""
            }
            "<network id=" + '"' + uniGraph.id + '"' +
            " ordinal=" + '"' + uniGraph.ordinal + '"' +
            " type=" + '"' + "unknown" + '"' +
            " name=" + '"' + uniGraph.name + '"' +
            " path=" + '"' + uniModelPath + ":" + uniGraph.ordinal + '"' + " " +
                            inputPersistencyDetails +
                            memoryOptimizerDetail + withoutTilingParams +
                            tilingDetails
        }.joinToString("", "<networks>", "</networks>")
        val definitionStr = "<?xml version=" + '"' + "1.0" + '"' + " encoding=" + '"' + "UTF-8" + '"' + "?>"
        // reserved_memory appears only when reservedMem is set.
        val reservedMemParams = reservedMem?.let { "<reserved_memory>" + reservedMem.toString() + "</reserved_memory>" } ?: ""

        // The declaration and the elements are joined with no separators or line breaks.
        val xmlContent = definitionStr + listOf(
            "<dnnConvInput>",
            networksDetailStr,
            reservedMemParams,
        "</dnnConvInput>").joinToString(separator = "")
            File(outputPath).writeText(xmlContent)
    }

        // TEXT_PROGRESS_BAR is reported as TEXT, and a null format gives the text "null".
        val cleanLoggerFormat get() = when (loggerFormat) {
        LoggerFormat.TEXT_PROGRESS_BAR -> LoggerFormat.TEXT.toString()
        else -> loggerFormat.toString()
        }

    // Only autoTiling true counts; null counts as off, while the annotation on autoTiling names
    // true as its default.
    fun isConfiguredToRunTA() = when(autoTiling == true) {
        true -> true
        else -> false
    }

    /**
     * Collects EFIS (experimental) and DFIS (deprecated) messages for the annotated
     * parameters of this cfg and of its networks.
     */
    fun notifyCfgInformation() {
        // Messages go into this instance's list, so this must be called on the cfg that run reads.
        notifyClass(this)
        this.networks().forEach { notifyClass(it) }
    }

    // Maps the parent folder of each absolute network path to INPUT plus its ordinal, and the
    // parent of an absolute output to OUTPUT. For example, /data/nets/a.um.pb with ordinal 2 gives
    // /data/nets to INPUT2. Relative paths, which differ from their absolute form, are left out.
    // An output key equal to a network key wins, because it is added last.
    fun deriveSanitizer(): Map<String, String> {
        val networkSanitizer =
            (this.networks().filter { cleanPath(it.path) == File(it.path).absolutePath }.map {
                File(it.path).parent to "INPUT${it.ordinal}"
            }).toMap()
        val output = output()
        val outputSanitizer = when {
            (cleanPath(output) == File(output).absolutePath) -> mapOf(File(output).parent to "OUTPUT")
            else -> emptyMap()
        }
        return networkSanitizer + outputSanitizer
    }

    // Reads each primary-constructor parameter's property by name through reflection and skips
    // null values. For example, loggerFormat TEXT_PROGRESS_BAR adds a DFIS message for
    // "<name>=TEXT_PROGRESS_BAR", where name is presentedName when it is non-empty and
    // loggerFormat otherwise; TEXT adds none.
    private fun notifyClass(value: Any) {
        val ctorParams = value::class.memberProperties.associateBy { it.name }
        val params = value::class.primaryConstructor?.parameters
        params?.forEach { param ->
            val paramName = param.name!!
            // This lets call read private properties such as networks and output.
            ctorParams[paramName]?.let { it.isAccessible = true }
            val paramValue = ctorParams[paramName]?.call(value)
            if (paramValue != null) {
                param.annotations.forEach { ann ->
                    if (ann is ConvMainExperimental) {
                        val nameToPresent: String =
                            ann.presentedName.takeIf { it != "" } ?: paramName
                        messagesForLogger.add(EFISMessage(nameToPresent, ann.additionalInfo))
                    }
                    if (ann is ConvMainDeprecated){
                        val nameToPresent: String =
                            ann.presentedName.takeIf { it != "" } ?: paramName
                        messagesForLogger.add(DFISMessage(nameToPresent, ann.additionalInfo))
                    }
                    if (ann is ConvMainDeprecatedValue){
                        // The value's toString() is compared with deprecatedValue ignoring case.
                        val s = paramValue.toString()
                        if(s.equals(ann.deprecatedValue, ignoreCase = true)){
                            val nameToPresent: String =
                                ann.presentedName.takeIf { it != "" } ?: paramName
                            messagesForLogger.add(DFISMessage("$nameToPresent=$paramValue", ann.additionalInfo))
                        }
                    }
                }
            }
        }
    }

    // Fills memSize from the target only when memSize is unset; target!! throws if target is still
    // null here.
    private fun setMemSize(): ConvMainCfg {
        if (this.memSize == null) {
            return this.withMemSize(this.target!!.memSize)
        }
        return this
    }

    // Same rule for reservedMem.
    private fun setReservedMemSize(): ConvMainCfg {
        if (this.reservedMem == null) {
            return this.withReservedMem(this.target!!.reservedMemSize)
        }
        return this
    }

    // Applies network defaults first and puts them into a copy, then the cfg's own defaults, then
    // the memory sizes derived from the target. applyDefaults returns a general type, hence the
    // casts.
    fun applyDefaultsForCfg(): ConvMainCfg {
        // A missing network list stays null.
        val nets = this.networks?.map { it.applyDefaults() as Network }
        val applied =
            ((this.copy(networks = nets)).applyDefaults() as ConvMainCfg).setMemSize().setReservedMemSize()
        // Reading cfgFileName here needs setFileName to have run first when there are several
        // networks.
        if (this.networks().size > 1) {
            // copy() has already carried cfgFileName over, so this changes it only when it is
            // null, setting the first network's name.
            applied.setFileName(cfgFileName)
        }
        return applied
    }


}
