/*
 * Reads the multinet XML input and turns each network it lists into a ConvertTask, then gathers
 * those tasks' configurations into one CombineTask. The XML reader, the network list and the
 * convert tasks are lazy and chained, so the XML is parsed on first access to any of them. Each
 * network gets its own tiling configuration and its placeholders' serialization info.
 * getCombineTask reads convertTasks, so building it also triggers the conversion setup.
 */
package executable.tasks.multi

import altair.dnn.common.api.dnnconvinput.DnnConvInputReader
import altair.dnn.common.api.dnnconvinput.Placeholder
import altair.dnn.common.util.FileUtils
import conversion.MultiNetCfg
import conversion.MultinetConfigImpl
import conversion.TilingConfig
import conversion.Zap
import executable.tasks.ConvertTask
import java.io.File
import k_common.FileTools
import progress.model.ProgressDuration
import sdsplogger.orFail
import sdsplogger.shouldEqual
import task.NetworkUri
import uni_extensions.common.FeSerializationInfo
import uni_extensions.logging.GlobalTaskId

/**
 * Multinet task.
 * [cfg] multinet conversion configuration
 */
class MultiNetTask(val cfg: MultinetConfigImpl) {
    private val xmlInput = File(cfg.xmlInput)
    private val outputDir = File(cfg.outputDir)

    /**
     * Built on first use, so the XML is not read until networks, reservedMemory or convertTasks is
     * needed.
     */
    private val dnnConvInputReader by lazy {
        DnnConvInputReader(xmlInput)
    }

    private val networks by lazy {
        dnnConvInputReader.networks.toList()
    }

    private val reservedMemory by lazy {
        dnnConvInputReader.reservedMemory
    }

    private val multiNetFileName = xmlInput.name
    /**
     * The input file name without its extension names the multinet output subdirectory and is also
     * passed to the combine task.
     */
    private val multinetDirName = FileUtils.removeFileExtension(multiNetFileName)
    private val multiNetFullDirName = xmlInput.parent

    /**
     * Evaluating this once creates the output subdirectory as a side effect, before any task is
     * built.
     */
    val convertTasks: List<ConvertTask> by lazy {

        // create the multinet output directory, named after the input XML file
        FileTools.join(outputDir, multinetDirName).mkdirs()

        // Placeholders without a name are keyed by an empty string, and a network with no
        // placeholders gets an empty map.
        networks.map { network ->
            val placeholdersMap = network.placeholders?.placeholder?.map { (it.name ?: "") to it.getSerializationInfo() }?.toMap()
                    ?: emptyMap() // network without placeholders

            //Find and pass the tiling data for this net.
            val absoluteNetUri = FileTools.realPath(multiNetFullDirName, network.path).absolutePath
            // Tiling data from the configuration is matched to the network by ordinal, and the
            // first match wins.
            val myTilingData = cfg.tilingData.firstOrNull { it.ordinal == network.ordinal }
            // Precedence: tiling data from the configuration, whose name must equal the network
            // name or the task fails; then tiling declared in the XML; otherwise an empty config.
            val config = if (myTilingData != null) {
                (myTilingData.name shouldEqual network.name).orFail {
                    "network #${network.ordinal} named \'${network.name}\' got tiling data for ${myTilingData.name}"
                }
                myTilingData.toTilingConfig()
            }
            else if (network.tiling == null) TilingConfig.empty()
            else TilingConfig(network.tiling.tilestart, network.tiling.tileend, network.tiling.tilecount, network.tiling.tileaxis)

            val multiNetCfg = MultiNetCfg(
                    network.name,
                    network.type,
                    network.ordinal,
                    placeholdersMap,
                    config,
                    network.isInputPersistency,
                    Zap.of(network.memoryOptimizer.value()),
                    cfg.componentsConfig
            )
            ConvertTask(cfg,
                    network.name,
                    network.ordinal,
                    NetworkUri(absoluteNetUri),
                    outputDir,
                    multiNetCfg)
        }
    }

    fun getCombineTask(): CombineTask {

        // Keyed by network name, so if two networks share a name, the later one's config replaces
        // the earlier one.
        val multiNetCfgMap = convertTasks.map { it.multiNetCfgOpt }.associateBy { it.netName }

        // The output path and input persistency come only from the first convert task, and first()
        // throws if the XML lists no networks.
        return CombineTask(
                cfg.totalMemSize(),
                reservedMemory,
                outputDir,
                convertTasks.map { it.taskConvertNetCfg },
                cfg.outputSuffix,
                convertTasks.first().outputTaskUri.file.toString(),
                multinetDirName,
                multiNetFileName,
                convertTasks.first().cfg.inputPersistency(),
                multiNetCfgMap,
                cfg.reportMemoryUnit()
        )
    }

    /**
     * A missing serInfo gives the empty info, and a negative simdAxis becomes null, meaning no
     * SIMD axis.
     */
    private fun Placeholder.getSerializationInfo(): FeSerializationInfo {
        if (serInfo == null) return FeSerializationInfo.empty
        val simdAxis = if (this.serInfo.simdAxis < 0) null else this.serInfo.simdAxis
        val axisInfo = this.serInfo.dimensions.dimension.map { axis ->
            FeSerializationInfo.AxisInfo(
                    axis.serializationOrder,
                    axis.prePadding,
                    axis.postPadding)
        }
        return FeSerializationInfo(axisInfo, simdAxis)
    }

    fun linkerDriver() = LinkerDriver(this)

    fun loggerId() = GlobalTaskId("linker-task", ProgressDuration.STANDARD)
}
