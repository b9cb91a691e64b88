/*
 * End-to-end tests of the front-end converter, run in-process through ConvFeMain and
 * MainWithTiling. Models are written as JSON graph files by graph, model and file, with layers
 * from the replacers helpers. Results are read back as serialized graphs, the DNN parameters XML,
 * the tiling data and the memory report. The memory tests check byte offsets that follow from the
 * layer shapes at 8 bits per element, plus 1024 bytes of reserved memory.
 */
package executable

import altair.dnn.common.api.dnn_params.DnnParamsUtils
import conversion.ExecutionResult
import conversion.FAILED
import conversion.SuccessfulResult
import conversion.fe.FeComponent
import dorsaTo.nnSpecifics
import graph.NnGraph
import graph.NnGraphId
import graph.subLayers
import jakarta.xml.bind.JAXBContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import packer.XmlUtils
import replacers.const
import replacers.conv
import replacers.l
import replacers.load
import replacers.out
import replacers.placeholder
import replacers.qt
import sdsp.app.ConvMainCfg
import sdsp.app.Network
import ta.parseJson
import uni.model.model.UniGraph
import uni.model.model.uni.layer.UniLayerRelu
import uni_extensions.ExtendedProperties
import uni_extensions.Serializer
import uni_extensions.layers.UniLayerFused
import utils.UniGraphComparer
import validators.InputsConnectionValidator

class ConvFeTest {
    /**
     * All inputs and outputs of an instance go under this directory. Model names are reused, so a
     * later write of net.um.pb replaces an earlier one.
     */
    private val dir = Files.createTempDirectory("convfe").toFile()
    /**
     * Appended to a Relu layer's JSON to set its clipping value to 6.
     */
    private val clip = ""","clippingValue":6"""

    /** A graph of [layers] and [edges] written "from>to", with ports as "conv:1". */
    private fun graph(name: String, ordinal: Int, edges: String, vararg layers: String): String {
        // Turns one endpoint into the JSON name and port, with port 0 when none is given: "c:1"
        // becomes "c", 1 and "w" becomes "w", 0.
        fun end(s: String) = s.split(':').let { "\"${it[0]}\", ${it.getOrElse(1) { "0" }}" }
        // Edges are separated by single spaces, and each "from>to" becomes a four-element array;
        // for example "w>c:1" gives ["w", 0, "c", 1].
        val e = edges.split(' ').joinToString { it.split('>').let { (f, t) -> "[${end(f)}, ${end(t)}]" } }
        // The ordinal also serves as the graph id.
        return """{"name":"$name","id":"$ordinal","ordinal":$ordinal,"metadata":{},"layers":[${layers.joinToString()}],"edges":[$e]}"""
    }

    /**
     * A single graph with ordinal 0, named like its file.
     */
    private fun model(name: String, edges: String, vararg layers: String) = file(name, graph(name, 0, edges, *layers))
    /**
     * Files end in .um.pb so the converter reads them as model files, and their graphs keep the
     * order given.
     */
    private fun file(name: String, vararg graphs: String) = File(dir, "$name.um.pb").apply { writeText("""{"graphs":[${graphs.joinToString()}]}""") }.path

    /**
     * Runs ConvFeMain with convFeSetup in this thread, sending its log to a buffer. It returns the
     * exit code with the log text.
     */
    private fun run(vararg args: String) = ByteArrayOutputStream().let { log -> ConvFeMain.callMain(args.toList(), convFeSetup, PrintStream(log)) to log.toString() }

    /**
     * An 8x8x4 placeholder goes through Neg, a 1x1 conv of stride 2 to two channels, a Relu, and a
     * 4x4 average pool to 1x1x2. w0 is the first of the eight weights, so a NaN there reaches the
     * constant check.
     */
    private fun net(w0: Float = 0.5f) = model("net", "in>neg neg>c w>c:1 b>c:2 c>r r>pool pool>out", placeholder("[8,8,4]"), l("Neg", "neg", "[8,8,4]"),
        const("w", "[1,1,4,2]", w0, *FloatArray(7) { 0.5f }), const("b", "[2]", 0f, 0f), conv("c", "[4,4,2]", s = 2), l("Relu", "r", "[4,4,2]", clip, qt(0, 4)),
        l("AvgPool", "pool", "[1,1,2]", ""","kH":4,"kW":4,"sH":1,"sW":1,"pHBefore":0,"pHAfter":0,"pWBefore":0,"pWAfter":0,"dataFormat":"HWC""""), out())

    @Test
    fun `a run up to fusion applies the tree's rewrites and fuses the conv with its relu, with false options passed on as their negations`() {
        // The run stops at FlnFuseReplacer, and the graph after that component is read back from
        // net_after_FlnFuseReplacer.um.pb.
        val args = arrayOf("-n", net(), "-o", dir.path, "--last-component", "FlnFuseReplacer", "--specific-vis", "FlnFuseReplacer") +
            createCommandArgs(mapOf("intermediate_graph" to "false", "input_persistency" to "false", "vis" to ""))
        assertEquals(0, run(*args).first)
        val g = Serializer.load(File(dir, "net_after_FlnFuseReplacer.um.pb").path).uniGraphs.single()
        // Neg becomes neg_zero and the Sub neg_sub_zero, and the stride-2 conv gains the
        // StrideSlice layers c_is_dim_1 and c_is. The conv and relu become the Fused layer (F)c,
        // and the 4x4 pool over a 4x4 input becomes a ReduceMean.
        assertEquals(listOf("in", "neg_zero", "neg_sub_zero", "w", "b", "c_is_dim_1", "c_is", "(F)c", "pool", "out"), g.layerNode.map { it.name })
        assertEquals(listOf("Sub", "StrideSlice", "StrideSlice", "Fused", "ReduceMean"), listOf(2, 5, 6, 7, 8).map { g.layerNode[it].op })
        // The fused layer keeps its members, in order, as a subgraph.
        assertEquals(listOf("c", "r"), (g.layerNode[7] as UniLayerFused).subGraph.nodes().map { it.name })
    }

    @Test
    fun `a comparison shows a differing extended attribute at its leaf, also where the other side has no object`() {
        // a holds an object under x and b holds a plain number there.
        val (a, b) = listOf(mapOf("x" to mapOf("y" to 1)), mapOf("x" to 2)).map { UniLayerRelu("r", 6f, extendedAttr = it) }
        val gid = NnGraphId("g", "0", 0, emptyMap())
        // The differences are collected, not thrown, and read from errorLocators below.
        val comparer = UniGraphComparer(10).apply { requireEqual("", NnGraph(gid, listOf(a), emptyList(), nnSpecifics), NnGraph(gid, listOf(b), emptyList(), nnSpecifics)) }
        // Both sides stop at the leaf x, because b has no object there, and a shows its object as
        // JSON text.
        assertEquals<Any>(mapOf(a to listOf("Relu.extendedAttr.x|{\"y\":1}")) to mapOf(b to listOf("Relu.extendedAttr.x|2")), ComparingComponent.getDisplayProperties(comparer.errorLocators))
    }

    @Test
    fun `an input neither a model file nor an XML is refused, a NaN const fails in ValidateConstValues, and a validator fails only on errors`() {
        // A .onnx path is refused with code 1 and an empty log.
        assertEquals(1 to "", run("-n", File(dir, "net.onnx").path, "-o", dir.path))
        // With NaN as the first weight, the run ends with code 1 and the log names the illegal
        // value.
        val (code, log) = run("-n", net(Float.NaN), "-o", dir.path, "--last-component", "FlnFuseReplacer")
        assertEquals(1, code)
        assertTrue("has tensor with illegal values: [NaN]" in log, log)

        // The connection validator returns a collector also when the graph is fine.
        val validator = NnGraphValidatorExecutor(FeComponent.ValidateGraphNotEmptyAndConnected, InputsConnectionValidator())
        // ad takes in on both of its ports, so the graph is complete.
        val graph = load("in>ad in>ad:1 ad>out", placeholder("[4]"), l("Add", "ad", "[4]"), out())
        val good = SuccessfulResult(graph)
        // A passing graph comes back as the very same result object.
        assertSame(good, validator.execute(good))
        // Dropping the first edge, in>ad, leaves port 0 of ad unfed, and the validator turns that
        // into a FAILED result.
        val bad = validator.execute(SuccessfulResult(NnGraph.unchecked(graph.nodes, graph.edges.drop(1))))
        assertEquals(FAILED, (bad as ExecutionResult).status)
    }

    /** in [4,4,ci] > c1 (1x1 to co channels) > c2 (1x1 to 1) > relu > out, all 8 bits: dynamic memory 16ci + 16co + 16 bytes, constants ci*co + co + co + 1. */
    private fun chain(name: String, ci: Int, co: Int, ordinal: Int = 0) = graph(name, ordinal, "in>c1 w1>c1:1 b1>c1:2 c1>c2 w2>c2:1 b2>c2:2 c2>r r>out",
        placeholder("[4,4,$ci]"), const("w1", "[1,1,$ci,$co]", *FloatArray(ci * co) { 0.5f }), const("b1", "[$co]", *FloatArray(co)), conv("c1", "[4,4,$co]"),
        const("w2", "[1,1,$co,1]", *FloatArray(co) { 0.25f }), const("b2", "[1]", 0f), conv("c2", "[4,4,1]"), l("Relu", "r", "[4,4,1]", clip, qt(0, 4)), out())

    /** Each tensor of the memory map (kept on the layers, inside fused ones too) at its address. */
    private fun table(g: UniGraph) = g.layerNode.flatMap { it.subLayers() }.flatMap { ExtendedProperties.TensorTableProperty.valueFrom(it).orEmpty() }
        .associate { "${it.id}" to DnnParamsUtils.l2Offset(it) }

    /** Validates the DNN parameters against the schema written beside them. */
    private fun validate(f: File) = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(File(f.parentFile, "dnnParams.xsd")).newValidator().validate(StreamSource(f))

    /** The DNN parameters as the packer reads them: (name, offset, persistency) of each network's inputs, then of its outputs. */
    private fun dnnTensors(f: File) = (JAXBContext.newInstance(xml.DnnParams::class.java).createUnmarshaller().unmarshal(f) as xml.DnnParams).let { p ->
        p.networks.network.map { n -> n.inputTensors.inputTensor.map { Triple(it.name, it.l2Offset, it.persistency.toInt()) } + n.outputTensors.outputTensor.map { Triple(it.name, it.l2Offset, 0) } } to
            p.l2Memory.let { listOf(it.totalSize, it.coefficientsSize, it.reservedMemorySize, it.networksRuntimeSize) }
    }

    @Test
    fun `the default range links a net, writing the final model with its memory map, the DNN parameters, the tiling data and the memory report`() {
        val out = File(dir, "out")
        // The 2000 bytes hold 17 bytes of constants, 112 of dynamic memory and 1024 reserved. That
        // leaves a dynamic memory size of 2000 - 17 - 1024 = 959, of which 112 is used.
        val (code, log) = run("-n", file("net", chain("net", 2, 4)), "-o", out.path, "--mem_size", "2000", "--model-insight")
        assertEquals(0, code, log)
        // The constants (w1 8, b1 4, w2 4, b2 1 bytes) fill the top of the memory, the dynamic memory (in 32, c1 64,
        // the fused c2 and relu 16) lies right below them; a fused layer's output is its inner layer's.
        val final = Serializer.load(File(out, "net/serialization/net.final.um.pb").path).uniGraphs.single()
        // w1 sits at 2000 - 17 = 1983, followed by b1 at 1991, w2 at 1995 and b2 at 1999. Below w1
        // come r at 1983 - 16 = 1967, c1 at 1903 and in at 1871.
        assertEquals(mapOf("in:0" to 1871L, "w1:0" to 1983L, "b1:0" to 1991L, "c1:0" to 1903L, "w2:0" to 1995L, "b2:0" to 1999L, "r:0" to 1967L), table(final))
        // The input has persistency 1, and the memory sizes are total 2000, coefficients 17,
        // reserved 1024 and networks runtime 112.
        assertEquals(listOf(listOf(Triple("in:0", 1871L, 1), Triple("r:0", 1967L, 0))) to listOf(2000L, 17L, 1024L, 112L), dnnTensors(File(out, "net/dnnParams.xml")))
        // The coefficients start at 2000 - 17.
        assertEquals(1983L, XmlUtils.getCoefLoadAddrFromDnnParams(File(out, "net/dnnParams.xml").path))
        // Schema validation throws on any mismatch with dnnParams.xsd.
        validate(File(out, "net/dnnParams.xml"))
        // The tiling advisor reads the tiling data as it is written.
        assertEquals(listOf(112, 2000 - 17 - 1024), parseJson(File(out, "TilingData.json")).single().let { listOf(it.dynamicMemoryUsed, it.dynamicMemorySize) })
        assertTrue("\"staticMemory\": \"17 B\"" in File(out, "net_MemoryReport.json").readText())
        assertTrue(File(out, "modelInsights/net.json").exists())
    }

    @Test
    fun `two networks of the XML the driver writes are linked with their constants stacked and one dynamic memory for both, and a byte short of memory they fail`() {
        val model = file("nets", chain("na", 2, 4), chain("nb", 4, 4, 1))
        val xml = File(dir, "nets.xml").path
        // nb turns input persistency off, which shows as 0 for its input below, and 1024 bytes are
        // reserved.
        ConvMainCfg(networks = listOf(Network("na.um.pb", 0), Network("nb.um.pb", 1, inputPersistency = false)), reservedMem = 1024)
            .generateXMLFileForConversionForUniModel(Serializer.load(model), model, xml)
        // na: 112 bytes dynamic, 17 constant; nb: 144 and 25. They need the larger dynamic memory, all constants and the reserved memory.
        val (short, log) = run("-n", xml, "-o", File(dir, "short").path, "--mem_size", "1209")
        // 1209 is one byte under the larger dynamic memory plus all constants plus the reserved
        // memory: 144 + 42 + 1024 = 1210.
        assertEquals(1, short)
        assertTrue("ISM" in log, log)
        val out = File(dir, "out")
        assertEquals(0, run("-n", xml, "-o", out.path, "--mem_size", "1210").first)
        // Apart from .txt files, the output holds the model's folder, the memory report and the
        // tiling data.
        assertEquals(listOf("nets", "nets_MemoryReport.json", "TilingData.json").sorted(), out.list()!!.filter { !it.endsWith(".txt") }.sorted())
        val final = Serializer.load(File(out, "nets/serialization/nets.final.um.pb").path).uniGraphs
        // Constants stack from the top: na's 17 bytes start at 1210 - 17 = 1193, and nb's 25 bytes
        // below them at 1193 - 25 = 1168.
        assertEquals(listOf(1193L, 1168L), final.map { table(it).getValue("w1:0") })
        // The 144-byte dynamic memory lies right under the 42 bytes of constants, at 1210 - 42 -
        // 144 = 1024, so both inputs start there. r then lies at 1024 + 32 + 64 = 1120 for na and
        // at 1024 + 64 + 64 = 1152 for nb.
        assertEquals(listOf(listOf(Triple("in:0", 1024L, 1), Triple("r:0", 1120L, 0)), listOf(Triple("in:0", 1024L, 0), Triple("r:0", 1152L, 0))) to
            listOf(1210L, 42L, 1024L, 144L), dnnTensors(File(out, "nets/dnnParams.xml")))
        validate(File(out, "nets/dnnParams.xml"))
        // Each net reports its own use against the shared size of 144.
        assertEquals(listOf(112 to 144, 144 to 144), parseJson(File(out, "TilingData.json")).map { it.dynamicMemoryUsed to it.dynamicMemorySize })
    }

    @Test
    fun `a tensor that a fused layer hands on twice has one allocation and one entry in the memory map`() {
        val out = File(dir, "out")
        // r feeds both the output and the pool p, so its tensor has two consumers.
        val net = model("net", "in>c w>c:1 b>c:2 c>r r>out r>p p>o2", placeholder("[4,4,2]"), const("w", "[1,1,2,4]", *FloatArray(8) { 0.5f }),
            const("b", "[4]", *FloatArray(4)), conv("c", "[4,4,4]"), l("Relu", "r", "[4,4,4]", clip, qt(0, 4)),
            l("MaxPool", "p", "[2,2,4]", ""","kH":2,"kW":2,"sH":2,"sW":2,"pHBefore":0,"pHAfter":0,"pWBefore":0,"pWAfter":0,"dataFormat":"HWC""""), out(), out("o2"))
        assertEquals(0, run("-n", net, "-o", out.path).first)
        val final = Serializer.load(File(out, "net/serialization/net.final.um.pb").path).uniGraphs.single()
        // r:0 is entered once across all layers, counting the inner layers of fused ones.
        assertEquals(1, final.layerNode.flatMap { it.subLayers() }.flatMap { ExtendedProperties.TensorTableProperty.valueFrom(it).orEmpty() }.count { "${it.id}" == "r:0" })
        // in 32, r 64 and p 16 bytes.
        assertEquals(112, parseJson(File(out, "TilingData.json")).single().dynamicMemoryUsed)
    }

    @Test
    fun `a net fits when its constants, its dynamic memory and the reserved memory fill the memory, and one byte short fails with ISM after the tiling data`() {
        val net = file("net", chain("net", 2, 4))
        // 1153 = 17 + 112 + 1024 exactly.
        assertEquals(0, run("-n", net, "-o", File(dir, "fits").path, "--mem_size", "1153").first)
        val out = File(dir, "short")
        val (code, log) = run("-n", net, "-o", out.path, "--mem_size", "1152")
        assertEquals(1, code)
        assertTrue("ERROR [conv-fe-main] ISM:" in log, log)
        // The tiling data is still written, though no network folder is.
        assertTrue(File(out, "TilingData.json").exists())
        assertTrue(!File(out, "net").exists())
    }

    @Test
    fun `short of memory, MainWithTiling asks the tiling advisor for tiling parameters and converts once more`() {
        val out = File(dir, "out")
        // 288 bytes of dynamic memory where 200 are left after the 49 bytes of constants: c1 and c2 are to be tiled.
        val args = listOf("-n", file("net", chain("net", 1, 16)), "-o", out.path, "--mem_size", "1273", "--logger-level", "DEBUG")
        // The dynamic memory is 16 + 256 + 16 = 288 bytes, the constants are 16 + 16 + 16 + 1 =
        // 49, and 1273 - 49 - 1024 = 200 are left. The exit code is 1 even though the log shows a
        // tiling solution and a second conversion.
        val log = ByteArrayOutputStream().also { assertEquals(1, MainWithTiling.callMain(args, convFeSetup, PrintStream(it))) }.toString()
        assertTrue("TASF: Solution found for net" in log, log)
        // There are two conversions: the first, which runs short of memory, and the one with the
        // tiling parameters.
        assertEquals(2, Regex("Converting 'net'").findAll(log).count(), log)
    }
}
