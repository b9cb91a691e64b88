// Stand-in for the outside conversion framework: the settings of a conversion, of one network and of
// several networks together.
package conversion

import java.io.File
import k_common.MemoryUnits
import task.NetworkUri
import uni_extensions.common.FeSerializationInfo

/** What a component maker is given. */
interface TaskConfig {
    fun rootPrefix(): String
}

/** The range of components a run takes. */
interface SessionConfig {
    fun componentsConfig(): ComponentsConfig
}

/** The settings every network of a run shares. */
interface ConversionConfig {
    fun inputPersistency(): Boolean
    fun createInsights(): Boolean
    fun createGraphVis(): Boolean
    fun createIntermediateGraph(): Boolean
    fun jsonMode(): Boolean
    fun zapScheduler(): Zap
    fun totalMemSize(): Int
    fun reservedMem(): Int
    fun reportMemoryUnit(): MemoryUnits
    fun astarIterations(): Int
    fun astarSteps(): Int
    fun astarMargin(): Double
    fun validationLevel(): ValidationLevel
    fun specificVis(): String
}

/** Which network is converted, from where and to where. */
interface NetConfig {
    fun netName(): String
    fun networkOrdinal(): Short
    fun inputFile(): File
    fun outputDir(): File
    fun outputSuffix(): String
    fun validationLevel(): ValidationLevel
    fun netType(): String
}

/** Everything the conversion of one network reads. */
interface TaskConvertNetConfig : NetConfig, ConversionConfig, SessionConfig, TaskConfig {
    fun graphIndex(): Short
    fun tilingConfig(): TilingConfig
    fun placeholdersSerInfo(): Map<String, FeSerializationInfo>
    fun multiNetMode(): Boolean
    fun toLayerReplacersCfg(): LayerReplacersCfg
    fun toDnnParamsNetConfig(): DnnParamsNetConfig

    /** `<out>/<net>/serialization<suffix>`, where the final model goes. */
    fun flnModelSerializationDir() = File(File(outputDir(), netName()), "serialization" + outputSuffix())
    fun finalUniModelFileName() = netName() + ".final.um.pb"
    fun inputDir(): File = inputFile().parentFile
}

/** A network model file, and which of its graphs is meant. */
interface ModelUri {
    val file: File
    val graphIndex: Short
    fun netName(): String
}

/** The network's entry in the DNN parameters. */
data class DnnParamsNetConfig(val inputPersistency: Boolean, val networkName: String, val networkType: String, val ordinal: Short,
                              val placeholdersSerInfo: Map<String, FeSerializationInfo>)

/** What the layer-net rewrites read. */
data class LayerReplacersCfg(val createGraphVis: Boolean, val cfg: TaskConvertNetConfig, val tilingConfig: TilingConfig,
                             val placeholdersSerInfo: Map<String, FeSerializationInfo>)

/** The settings one network of a multi-network input gives itself. */
data class MultiNetCfg(val netName: String, val netType: String, val ordinal: Short, val placeholdersSerInfo: Map<String, FeSerializationInfo>,
                       val tilingConfig: TilingConfig, val inputPersistency: Boolean, val zap: Zap, val componentsConfig: ComponentsConfig)

/** The memory optimiser's choice; the scheduler's search sizes go with it. */
class Zap private constructor(val option: ZapOption) {
    enum class ZapOption(val iterations: Int, val steps: Int, val margin: Double) {
        NORMAL(100, 10, 0.1), THOROUGH(1000, 50, 0.05), LEGACY_FAST(10, 1, 0.2),
        LEGACY_NORMAL(100, 10, 0.1), LEGACY_HARD(500, 20, 0.05), LEGACY_HARDER(1000, 50, 0.02)
    }

    override fun toString() = option.name

    companion object {
        fun of(o: ZapOption) = Zap(o)
        fun of(s: String) = Zap(ZapOption.valueOf(s.uppercase()))
        fun legacyNormal() = Zap(ZapOption.LEGACY_NORMAL)
    }
}

/** The scheduler's search: iterations, steps and margin. */
data class AstarConfig(val iterations: Int, val steps: Int, val margin: Double) {
    constructor(zap: Zap) : this(zap.option.iterations, zap.option.steps, zap.option.margin)
}

/**
 * One network's settings. The single-network command line gives them under its option names
 * (`savePath`, `modelInsight`, ...), a network of a multi-network input under the builder's
 * (`outputDir`, `mnc`, ...); only the latter is in multi-network mode.
 */
class TaskConvertNetConfigImpl(
    private val modelUri: ModelUri, private val netName: String, private val networkOrdinal: Short, private val outputDir: String,
    private val outputSuffix: String, private val inputPersistency: Boolean, private val mnc: Boolean, private val createGraphVis: Boolean,
    private val createIntermediateGraph: Boolean, private val zap: Zap, private val jsonMode: Boolean, private val totalMemSize: Int,
    private val reservedMem: Int, private val tc: TilingConfig, private val multinetType: String, private val astarCfg: AstarConfig,
    private val placeholdersSerInfo: Map<String, FeSerializationInfo>, private val reportMemoryUnit: MemoryUnits,
    @Suppress("UNUSED_PARAMETER") enableKcommonLibrary: Boolean, private val componentsConfig: ComponentsConfig,
    private val validationLevel: ValidationLevel, val specificVis: String, private val multiNetMode: Boolean = true,
) : TaskConvertNetConfig {
    @Suppress("UNUSED_PARAMETER")
    constructor(
        modelUri: NetworkUri, netName: String, networkOrdinal: Short, savePath: String, outputSuffix: String, inputPersistency: Boolean,
        modelInsight: Boolean, createGraphVis: Boolean, addOldGraphVis: Boolean, zapScheduler: Zap, isScaledDown: Boolean, memSize: Int,
        reservedMem: Int, tilingData: TilingConfig, priorSchedulerPath: String, astarConfig: AstarConfig, exactTilers: Map<String, Any>,
        reportMemoryUnit: MemoryUnits, isHostOnly: Boolean, components: ComponentsConfig, validationLevel: ValidationLevel, specificVis: String,
    ) : this(modelUri, netName, networkOrdinal, savePath, outputSuffix, inputPersistency, modelInsight, createGraphVis, addOldGraphVis,
        zapScheduler, false, memSize, reservedMem, tilingData, "", astarConfig, emptyMap(), reportMemoryUnit, false, components,
        validationLevel, specificVis, multiNetMode = false)

    override fun netName() = netName
    override fun networkOrdinal() = networkOrdinal
    override fun inputFile() = modelUri.file
    override fun graphIndex() = modelUri.graphIndex
    override fun outputDir() = File(outputDir)
    override fun outputSuffix() = outputSuffix
    override fun validationLevel() = validationLevel
    override fun netType() = multinetType
    override fun inputPersistency() = inputPersistency
    override fun createInsights() = mnc
    override fun createGraphVis() = createGraphVis
    override fun createIntermediateGraph() = createIntermediateGraph
    override fun jsonMode() = jsonMode
    override fun zapScheduler() = zap
    override fun totalMemSize() = totalMemSize
    override fun reservedMem() = reservedMem
    override fun reportMemoryUnit() = reportMemoryUnit
    override fun astarIterations() = astarCfg.iterations
    override fun astarSteps() = astarCfg.steps
    override fun astarMargin() = astarCfg.margin
    override fun specificVis() = specificVis
    override fun componentsConfig() = componentsConfig
    override fun rootPrefix(): String = inputFile().path
    override fun tilingConfig() = tc
    override fun placeholdersSerInfo() = placeholdersSerInfo
    override fun multiNetMode() = multiNetMode
    override fun toLayerReplacersCfg() = LayerReplacersCfg(createGraphVis, this, tc, placeholdersSerInfo)
    override fun toDnnParamsNetConfig() = DnnParamsNetConfig(inputPersistency, netName, multinetType, networkOrdinal, placeholdersSerInfo)
}

/** A multi-network run: the XML that lists the networks ([xmlInput]) and what they share. */
class MultinetConfigImpl(
    modelUri: String, private val createGraphVis: Boolean, private val createIntermediateGraph: Boolean, private val zapScheduler: Zap,
    private val totalMemSize: Int, private val reservedMem: Int, private val inputPersistency: Boolean, val outputSuffix: String,
    private val modelInsight: Boolean, private val reportMemoryUnit: MemoryUnits, private val validationLevel: ValidationLevel,
    components: ComponentsConfig, savePath: String, private val specificVis: String, tilingParams: List<TilingParams>,
) : ConversionConfig, SessionConfig {
    val xmlInput = modelUri
    val outputDir = savePath
    val tilingData = tilingParams
    val componentsConfig = components
    private val astar = AstarConfig(zapScheduler)

    override fun inputPersistency() = inputPersistency
    override fun createInsights() = modelInsight
    override fun createGraphVis() = createGraphVis
    override fun createIntermediateGraph() = createIntermediateGraph
    override fun jsonMode() = false
    override fun zapScheduler() = zapScheduler
    override fun totalMemSize() = totalMemSize
    override fun reservedMem() = reservedMem
    override fun reportMemoryUnit() = reportMemoryUnit
    override fun astarIterations() = astar.iterations
    override fun astarSteps() = astar.steps
    override fun astarMargin() = astar.margin
    override fun validationLevel() = validationLevel
    override fun specificVis() = specificVis
    override fun componentsConfig() = componentsConfig
}
