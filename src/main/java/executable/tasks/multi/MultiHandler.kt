package executable.tasks.multi

import altair.dnn.common.api.dnnparams.DnnParams
import altair.dnn.convert.memory_report.MemoryReportMulti
import conversion.MultiNetCfg
import conversion.TaskConvertNetConfig
import java.io.File
import k_common.FileTools
import k_common.MemoryUnits
import memory.ChipMemory

abstract class MultiHandler(
        val cfg: MultiHandlerCfg,
        val convertedDir: File,
        val networkConfigs: List<TaskConvertNetConfig>,
        outputDirectory: String,
        val inputPersistency: Boolean,
        val multiNetCfgMap: Map<String, MultiNetCfg>,
        val reportMemoryUnit: MemoryUnits) {

    val outputDir = File(outputDirectory).canonicalFile

    /**
     * Amount of dynamic memory needed by the networks in the multinet task
     */
    abstract val dynamicMemories: List<Int>

    /**
     * Amount of static memory needed by the networks in the multinet task
     */
    abstract val staticMemories: List<Int>


    /**
     * Validate the node dynamic memory and static memory fit in the total memory size
     */
    fun validateAvailableMemory() = ChipMemory.validateAvailableMemory(
            usableMemorySize = cfg.totalMemSize,
            staticMemorySize = totalRequiredStaticMemory,
            dynamicMemorySize = requiredDynamicMemory,
            reservedMemorySize = cfg.reservedMemory
    )

    /**
     * Required dynamic memory. Calculated by the maximum memory required by a single
     * network.
     */
    val requiredDynamicMemory by lazy {
        // Dynamic memory is sized by the largest single network, not the sum, e.g. [100, 300, 200]
        // gives 300. An empty list makes the !! throw.
        dynamicMemories.max()!!
    }

    /**
     * Amount of Static memory required by the all networks in this configuration
     */
    val totalRequiredStaticMemory by lazy {
        // Static memory of every network is counted at once, e.g. [50, 70] gives 120.
        staticMemories.sum()
    }

    /**
     * Memory left over after the required dynamic and static memory
     */
    val runtimeMemoryOffset by lazy {
        // Reserved memory is not subtracted here, e.g. 1000 - (300 + 120) = 580. It goes negative
        // when the networks exceed totalMemSize.
        cfg.totalMemSize - (requiredDynamicMemory + totalRequiredStaticMemory)
    }

    val resultDir = FileTools.join(outputDir, cfg.multinetDirName)


    /*
     * Gets the directories of the converted networks.
     */
    fun rootPaths(): List<File> {
        return networkConfigs.map { FileTools.join(convertedDir, it.netName()) }
    }

    abstract fun memoryReport(): MemoryReportMulti

    /**
     * The static tiling data used to create the [dnnParams] instance.
     */
    abstract val tilingData: String

    abstract val dnnParams: DnnParams

    abstract fun saveFinalModel()

    fun resultSerializationPath(): String = serializationPath(resultDir)

    protected fun serializationPath(netOutputDir: File): String {
        // Creates the directory on every call, so the returned path always exists, e.g.
        // "<dir>/serialization<suffix>".
        return File("$netOutputDir/serialization${cfg.suffix}").also { it.mkdirs() }.path
    }

}
