// Stand-in for the outside altair drawing library: a layer net as text, one line per layer.
package altair.dnn.convert.new_vis_graph

import altair.dnn.common.model.net.LayerNet
import graph.visualizer.GraphVisualizer
import java.io.File

object NewVisGraphUtils {
    /** Writes `<dir>/<name>.txt`; the stand-in draws every layer the same way, whatever [flag] says. */
    fun writeLayer(net: LayerNet, dir: String, name: String, @Suppress("UNUSED_PARAMETER") flag: Boolean): File? =
        File(dir, "$name.txt").apply { parentFile.mkdirs(); writeText(GraphVisualizer(net.graph, emptyMap(), 200, 9, false).output.joinToString("\n")) }
}
