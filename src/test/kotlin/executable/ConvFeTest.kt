package executable

import conversion.ComponentsConfig
import conversion.ExecutionResult
import conversion.FAILED
import conversion.Format
import conversion.SuccessfulResult
import conversion.fe.FeComponent
import graph.NnGraph
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import replacers.const
import replacers.conv
import replacers.l
import replacers.load
import replacers.out
import replacers.placeholder
import replacers.qt
import uni_extensions.Serializer
import uni_extensions.layers.UniLayerFused
import utils.KotlinTestUtils
import validators.InputsConnectionValidator

class ConvFeTest {
    private val dir = Files.createTempDirectory("convfe").toFile()
    private val clip = ""","clippingValue":6"""

    /** A model file of [layers] and [edges] written "from>to", with ports as "conv:1". */
    private fun model(name: String, edges: String, vararg layers: String): String {
        fun end(s: String) = s.split(':').let { "\"${it[0]}\", ${it.getOrElse(1) { "0" }}" }
        val e = edges.split(' ').joinToString { it.split('>').let { (f, t) -> "[${end(f)}, ${end(t)}]" } }
        return File(dir, "$name.um.pb").apply { writeText("""{"graphs":[{"name":"$name","id":"0","ordinal":0,"metadata":{},"layers":[${layers.joinToString()}],"edges":[$e]}]}""") }.path
    }

    private fun run(vararg args: String) = ByteArrayOutputStream().let { log -> ConvFeMain.callMain(args.toList(), convFeSetup, PrintStream(log)) to log.toString() }

    private fun net(w0: Float = 0.5f) = model("net", "in>neg neg>c w>c:1 b>c:2 c>r r>pool pool>out", placeholder("[8,8,4]"), l("Neg", "neg", "[8,8,4]"),
        const("w", "[1,1,4,2]", w0, *FloatArray(7) { 0.5f }), const("b", "[2]", 0f, 0f), conv("c", "[4,4,2]", s = 2), l("Relu", "r", "[4,4,2]", clip, qt(0, 4)),
        l("AvgPool", "pool", "[1,1,2]", ""","kH":4,"kW":4,"sH":1,"sW":1,"pHBefore":0,"pHAfter":0,"pWBefore":0,"pWAfter":0,"dataFormat":"HWC""""), out())

    @Test
    fun `a run up to fusion applies the tree's rewrites and fuses the conv with its relu, with false options passed on as their negations`() {
        val args = arrayOf("-n", net(), "-o", dir.path, "--last-component", "FlnFuseReplacer", "--specific-vis", "FlnFuseReplacer") +
            createCommandArgs(mapOf("intermediate_graph" to "false", "input_persistency" to "false", "vis" to ""))
        assertEquals(0, run(*args).first)
        val g = Serializer.load(File(dir, "net_after_FlnFuseReplacer.um.pb").path).uniGraphs.single()
        assertEquals(listOf("in", "neg_zero", "neg_sub_zero", "w", "b", "c_is_dim_1", "c_is", "(F)c", "pool", "out"), g.layerNode.map { it.name })
        assertEquals(listOf("Sub", "StrideSlice", "StrideSlice", "Fused", "ReduceMean"), listOf(2, 5, 6, 7, 8).map { g.layerNode[it].op })
        assertEquals(listOf("c", "r"), (g.layerNode[7] as UniLayerFused).subGraph.nodes().map { it.name })
    }

    @Test
    fun `the registry runs the entries in range that have a maker, bridges the formats between them and stops where no bridge leads`() {
        val registry = ConvFeMain.globalComponentsRegistry
        fun names(first: Any?, last: Any?, target: Format) = registry.descriptionList(ComponentsConfig(first, last), Format.UniModelFile, target).map { it.name }
        // Startup has no maker; the file is loaded, and the layer-net step is bridged to and back from the graph.
        assertEquals(listOf("UniModelFile__NnGraph", "ValidateGraphNotEmptyAndConnected"), names(null, "ValidateGraphNotEmptyAndConnected", Format.NnGraph))
        assertEquals(listOf("UniModelFile__NnGraph", "ConvPreluMlReplacer", "NnGraph__LayerNet", "VisVanilla", "LayerNet__NnGraph"), names("ConvPreluMlReplacer", "12", Format.NnGraph))
        assertEquals(listOf("UniModelFile__NnGraph", "FlnFuseReplacer", "NnGraph__FlnNet"), names(FeComponent.FlnFuseReplacer, "FlnFuseReplacer", Format.FlnNet))
        assertEquals(listOf("UniModelFile__NnGraph", "FlnFuseReplacer"), names("FlnFuseReplacer", "FlnFuseReplacer", Format.FlnModelFile))
        // Each maker makes a component that takes and gives the formats of its entry.
        val cfg = KotlinTestUtils.MyConfig(null, null, dir)
        FeComponent.entries.drop(1).forEach { d ->
            assertEquals(d.sourceFormat to d.targetFormat, registry.getComponent(d, cfg).let { it.sourceFormat() to it.targetFormat() }, d.name)
        }
    }

    @Test
    fun `an input neither a model file nor an XML is refused, a NaN const fails in ValidateConstValues, and a validator fails only on errors`() {
        assertEquals(1 to "", run("-n", File(dir, "net.onnx").path, "-o", dir.path))
        val (code, log) = run("-n", net(Float.NaN), "-o", dir.path, "--last-component", "FlnFuseReplacer")
        assertEquals(1, code)
        assertTrue("has tensor with illegal values: [NaN]" in log, log)

        // The connection validator returns a collector also when the graph is fine.
        val validator = NnGraphValidatorExecutor(FeComponent.ValidateGraphNotEmptyAndConnected, InputsConnectionValidator())
        val graph = load("in>ad in>ad:1 ad>out", placeholder("[4]"), l("Add", "ad", "[4]"), out())
        val good = SuccessfulResult(graph)
        assertSame(good, validator.execute(good))
        val bad = validator.execute(SuccessfulResult(NnGraph.unchecked(graph.nodes, graph.edges.drop(1))))
        assertEquals(FAILED, (bad as ExecutionResult).status)
    }
}
