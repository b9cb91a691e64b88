/*
 * Tests of DorsaTo's loading of uni models into NnGraphs, and of the graph validators. The shared
 * model lists its two graphs against their ordinal order, and one graph has a layer whose output
 * nothing reads. Loading, full validation and a write-and-reload round trip are each checked on
 * it. The second test builds graphs by hand and runs a single validator chosen by name.
 */
package dorsaTo

import branoBex.compareIntrinsic
import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerRelu
import uni_extensions.ExtendedProperties

class DorsaToTest {
    /**
     * An INT8 HWC placeholder of shape [4] with an 8-bit per-tensor range of [-1, 1], used in both
     * graphs.
     */
    private val placeholder = """{"op": "Placeholder", "name": "in", "dataFormat": "HWC", "ordinal": 0, "dtype": "INT8", "outShapes": [[4]],
        "outDtypes": [{"@type": "QtypePerTensor", "nBits": 8, "minMax": {"min": -1, "max": 1}}]}"""

    /** Graph "b" (ordinal 1) comes first; "a" has a layer whose output feeds nothing. */
    private val model = """{"metadata": {"source": "test"}, "graphs": [
        {"name": "b", "id": "1", "ordinal": 1, "metadata": {}, "layers": [$placeholder, {"op": "Output", "name": "out", "ordinal": 0}],
         "edges": [["in", 0, "out", 0]]},
        {"name": "a", "id": "0", "ordinal": 0, "metadata": {"k": "v"}, "layers": [$placeholder,
          {"op": "Relu", "name": "relu", "clippingValue": 6, "outShapes": [[4]]}, {"op": "Neg", "name": "dangling", "outShapes": [[4]]},
          {"op": "Output", "name": "out", "ordinal": 0}],
         "edges": [["in", 0, "relu", 0], ["relu", 0, "out", 0], ["in", 0, "dangling", 0]]}]}"""

    @Test
    fun `a model file loads in ordinal order, is validated and writes back to the same graphs`() {
        val dir = Files.createTempDirectory("dorsaTo").toFile()
        val file = dir.resolve("m.um.pb").apply { writeText(model) }
        val loaded = DorsaTo.fromUniModel(GraphDefToUniModelConverter.convert(file.path))
        // Graphs come sorted by ordinal, not in file order.
        assertEquals(listOf("a", "b"), loaded.nnGraphs.map { it.gid.name })
        // Loading sets the actual serialization info on the first node of each graph.
        assertTrue(loaded.nnGraphs.all { g -> ExtendedProperties.theActualSerializationInfo.existsIn(g.nodes.first()) })
        // Loading leaves the outputs unchecked; the full checks find the dangling layer.
        val a = loaded.nnGraphs[0].let { NnGraph(it.gid, it.nodes, it.edges, nnSpecifics) }.apply { validate() }
        // dangling has an output with no consumer.
        assertEquals("Not all the outputs for layer: dangling are assigned", a.problems.toString())

        // Writes the loaded graphs as a new model named back in the same folder.
        val back = UniModelToGraphDefConverter.convert(NnUtils.nnToUniModel(loaded), UniModelPath(dir.path, "back"))
        val again = DorsaTo.fromUniModel(GraphDefToUniModelConverter.convert(back.path))
        // After the round trip the model is equal both by equals and by compareIntrinsic, and its
        // metadata and graph ids survive.
        assertEquals(loaded, again)
        assertTrue(compareIntrinsic(loaded, again))
        assertEquals(mapOf("source" to "test"), again.metadata)
        assertEquals(loaded.nnGraphs.map { it.gid }, again.nnGraphs.map { it.gid })
    }

    @Test
    fun `the inputs check, looked up by its name, reports misaligned and contended inputs`() {
        val gid = NnGraphId("g", "0", 0, emptyMap())
        val input = UniLayerPlaceholder("in", DataFormat.HWC, 0, PlaceholderDtype.INT8)
        val relu = UniLayerRelu("relu", 6f)
        val out = UniLayerOutput("out", 0)
        fun problems(name: String, nodes: List<UniLayer>, vararg edges: NnEdge) =
            NnGraph(gid, nodes, edges.toList(), onlyValidators(name)).apply { validate() }.problems.toString()

        // relu has no incoming edge, so its input list is empty.
        assertEquals("Inputs for layer: relu are misalligned: [] ", problems("inputsConnection", listOf(relu, out), NnEdge(relu, 0, out, 0)))
        // Port 0 of out is fed twice, by in and by relu.
        assertEquals("There is a contention in layer: out in inputs: [0]",
            problems("inputsConnection", listOf(input, relu, out), NnEdge(input, 0, relu, 0), NnEdge(input, 0, out, 0), NnEdge(relu, 0, out, 0)))
    }
}
