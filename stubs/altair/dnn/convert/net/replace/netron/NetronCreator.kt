// Stand-in for the outside altair netron writer: the fused net as text for a viewer, one line per
// layer in schedule order, then the memory report.
package altair.dnn.convert.net.replace.netron

import altair.dnn.common.model.net.FlnNet
import altair.dnn.convert.mem.allocation.ScheduleLike
import java.io.File

class NetronCreator(private val outputDir: File, private val suffix: String) {
    private var file = outputDir

    /** The file written last (the output folder before). */
    override fun toString() = file.path

    /** Writes `<out>/<net>_fln<suffix>.txt`: "<index> <layer> <op> <output shapes>" per layer. */
    fun write(net: FlnNet, schedule: ScheduleLike, jsonReport: String): File {
        val layers = net.layerNet.graph.layerNode.associateBy { it.name }
        file = File(outputDir, "${net.name()}_fln$suffix.txt")
        return file.apply {
            writeText(schedule.order.withIndex().joinToString("\n", postfix = "\n") { (i, n) -> layers.getValue(n).let { "$i $n ${it.op} ${it.outShapes}" } } + jsonReport)
        }
    }
}
