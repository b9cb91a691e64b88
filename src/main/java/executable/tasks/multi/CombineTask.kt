/*
 * Immutable holder for everything the multinet link step needs: memory limits, where converted
 * models live, every network's config, output naming and the memory unit for reports.
 */
package executable.tasks.multi

import conversion.MultiNetCfg
import conversion.TaskConvertNetConfig

import java.io.File

import k_common.MemoryUnits

/* Immutable task for combining several models to final multinet
 */
class CombineTask(
    val totalMemSize: Int,
    val reservedMemory: Int,
    val convertedDir: File,
    val networkConfigs: List<TaskConvertNetConfig>,
    val suffix: String,
    val outputDir: String,
    val multinetDirName: String,
    val multinetPath: String,
    val inputPersistency: Boolean,
    val multiNetCfgMap: Map<String, MultiNetCfg>,
    val reportMemoryUnit: MemoryUnits
) {
    /**
     * networkConfigs is left out of this text, so the printout does not grow with the number of
     * networks.
     */
    override fun toString(): String =
        "CombineTask(\n  totalMemSize=$totalMemSize,\n  reservedMemory=$reservedMemory" +
            ",\n  convertedDir=$convertedDir,\n  suffix=$suffix,\n  outputDir=$outputDir" +
            ",\n  multinetDirName=$multinetDirName,\n  multinetPath=$multinetPath" +
            ",\n  inputPersistency=$inputPersistency,\n  multiNetCfgMap=$multiNetCfgMap" +
            ",\n  reportMemoryUnits=$reportMemoryUnit\n  )"
}
