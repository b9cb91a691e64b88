// Stand-in for the outside altair memory reports: how a network (or several linked together) uses
// the chip's memory, as JSON (and CSV), sizes in the report's unit.
package altair.dnn.convert.memory_report

import com.google.gson.GsonBuilder
import conversion.MultiNetCfg
import java.io.File
import k_common.MemoryUnits
import memory.MemoryModel

/** The memory totals, then [parts] (one entry per layer or per network). */
private fun memoryJson(unit: MemoryUnits, total: Int, reserved: Int, static: Int, dynamic: Int, parts: Pair<String, List<Map<String, Any>>>) =
    GsonBuilder().setPrettyPrinting().create().toJson(mapOf(
        "totalMemory" to unit.format(total), "reservedMemory" to unit.format(reserved), "staticMemory" to unit.format(static),
        "dynamicMemory" to unit.format(dynamic), "freeMemory" to unit.format(total - reserved - static - dynamic), parts,
    ))

/** One network's report: the totals and each layer's outputs, in schedule order. */
class MemoryReport(
    private val netName: String, private val unit: MemoryUnits, private val total: Int, private val reserved: Int,
    private val static: Int, private val dynamic: Int, private val layers: List<Triple<String, Int, Int>>,
) {
    fun makeJsonReport(): String = memoryJson(unit, total, reserved, static, dynamic, "layers" to layers.map { (name, d, s) ->
        mapOf("name" to name, "dynamicMemory" to unit.format(d), "staticMemory" to unit.format(s))
    })

    /** Writes `<dir>/<net>_MemoryReport<suffix>.json`. */
    fun write(dir: File, suffix: String) = File(dir, "${netName}_MemoryReport$suffix.json").also { dir.mkdirs(); it.writeText(makeJsonReport()) }
}

/** The report of networks linked into one: each network's memory, the largest dynamic memory and all the constants. */
class MemoryReportMulti private constructor(
    private val name: String, private val suffix: String, private val outputDir: File, private val netNames: List<String>,
    private val dynamicMemories: List<Int>, private val staticMemories: List<Int>, private val requiredDynamicMemory: Int,
    private val unit: MemoryUnits, private val total: Int, private val reserved: Int,
) {
    private fun file(net: String, ext: String) = File(outputDir, "${net}_MemoryReport$suffix.$ext")

    fun writeMultiAndDeleteSingleReports() {
        file(name, "json").writeText(memoryJson(unit, total, reserved, staticMemories.sum(), requiredDynamicMemory, "networks" to netNames.indices.map {
            mapOf("name" to netNames[it], "dynamicMemory" to unit.format(dynamicMemories[it]), "staticMemory" to unit.format(staticMemories[it]))
        }))
        netNames.forEach { file(it, "json").delete() }
    }

    /** network,dynamicMemory,staticMemory in bytes, one row per network. */
    fun writeMultiAndDeleteSingleReportsCsv() {
        file(name, "csv").writeText("network,dynamicMemory,staticMemory\n" + netNames.indices.joinToString("") { "${netNames[it]},${dynamicMemories[it]},${staticMemories[it]}\n" })
        netNames.forEach { file(it, "csv").delete() }
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(
            multinetDirName: String, suffix: String, outputDir: String, multiNetCfgMap: Map<String, MultiNetCfg>, dynamicMemories: List<Int>,
            staticMemories: List<Int>, requiredDynamicMemory: Int, models: List<MemoryModel>, inputPersistency: Boolean,
            reportMemoryUnit: MemoryUnits, totalMemSize: Int, reservedMemory: Int,
        ) = MemoryReportMulti(multinetDirName, suffix, File(outputDir), models.map { it.netInfo().name }, dynamicMemories, staticMemories,
            requiredDynamicMemory, reportMemoryUnit, totalMemSize, reservedMemory)
    }
}
