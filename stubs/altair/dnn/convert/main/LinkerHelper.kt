// Stand-in for the outside altair linker helpers: the reports a linked network gets (memory report,
// largest outputs, memory bounds, drawing, model insights).
package altair.dnn.convert.main

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.mem.allocation.Allocated
import altair.dnn.convert.mem.allocation.Allocation
import altair.dnn.convert.mem.allocation.Schedule
import altair.dnn.convert.mem.allocation.ScheduleLike
import altair.dnn.convert.memory_report.MemoryReport
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import conversion.TaskConvertNetConfig
import insights.InsightsModelExporter
import insights.MemoryUsage
import java.io.File
import uni_extensions.common.allocation.NetAllocationInfo
import uni_extensions.logging.Logger

class LinkerHelper(private val cfg: TaskConvertNetConfig, private val flnNet: FlnNet, private val allocated: Allocated, private val schedule: Schedule) {
    private val info = allocated.allocationInfo
    /** Each layer's dynamic and static bytes, in schedule order. */
    private val layers = schedule.order.map { n -> allocated.outputs[n]?.outputs.orEmpty().let { Triple(n, it.sumOf { o -> o.dynamic }, it.sumOf { o -> o.static }) } }

    fun flnNet() = flnNet
    fun scheduleLike(): ScheduleLike = schedule
    fun allocated() = allocated

    /** Draws the allocated net as `<out>/<net>_allocated<suffix>.txt`. */
    fun writeVis() = NewVisGraphUtils.writeLayer(flnNet.layerNet, cfg.outputDir().path, "${cfg.netName()}_allocated${cfg.outputSuffix()}", true)

    fun writeTop5() = layers.sortedByDescending { it.second + it.third }.take(5).forEach { (n, d, s) ->
        Logger.debug("memory consumer $n: ${cfg.reportMemoryUnit().format(d + s)}")
    }

    fun printMemoryBounds(info: NetAllocationInfo) = Logger.debug("dynamic memory ${info.memory} bytes from ${info.runtimeStartAddress}, " +
        "coefficients ${info.coefficientsSize} bytes from ${info.coefficientsStartAddress}")

    /** Writes `<out>/<net>_MemoryReport<suffix>.json`. */
    fun createAndWriteMemoryReport() = MemoryReport(cfg.netName(), cfg.reportMemoryUnit(), cfg.totalMemSize(), cfg.reservedMem(),
        info.coefficientsSize, info.memory, layers).also { it.write(cfg.outputDir(), cfg.outputSuffix()) }

    /** With model insights asked for, writes the net and its memory to `<out>/modelInsights/<net>.json`. */
    fun createModelInsights(@Suppress("UNUSED_PARAMETER") report: MemoryReport, @Suppress("UNUSED_PARAMETER") allocation: Allocation) {
        if (!cfg.createInsights()) return
        val json = InsightsModelExporter(UniGraphBuilder.layerNetToUniModel(flnNet.layerNet),
            MemoryUsage(info.memory, info.coefficientsSize, cfg.reservedMem(), cfg.totalMemSize())).jsonModelForInsights()
        File(cfg.outputDir(), "modelInsights").apply { mkdirs() }.resolve("${cfg.netName()}.json").writeText(json)
    }
}
