/*
 * Builds ten small networks once, serialises them as a final model in a temp folder, and feeds
 * them to LogicModelGeneration. Each test picks nets by index and checks the flns written to
 * logicModel.json. Nets 0 and 1 go through real fusion and expansion. The others mark their groups
 * directly through a fusedOrigin attribute. One test runs the parser's command-line main with
 * debug files and then EtdModelGeneration on the result. The last test checks how
 * LogicModelArgs.getFlnIndices chooses flns from a range, a list, or layer and fln types.
 */
package parser

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import graph.NnGraph
import graph.NnGraphId
import java.io.File
import jalvoNo.FuseLayersReplacer
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import network.parser.EtdModelGeneration
import org.apache.logging.log4j.Level
import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.LogicModelArgs
import parser.parser_dnn_to_dsp.LogicModelGeneration
import parser.parser_dnn_to_dsp.Logger
import replacers.ExpandFused
import replacers.conv
import replacers.const
import replacers.l
import replacers.load
import replacers.out
import replacers.placeholder
import replacers.qt
import sdsplogger.SdspLoggerFactory
import uni.model.model.UniModel
import uni_extensions.Serializer
import unnamed.main as parserMain

/** The parser reads one final model per run of the JVM, so every test reads the same one: one net per family. */
class ParserTest {
    companion object {
        private const val relu6 = ""","clippingValue":6"""
        /**
         * Square window k with stride s and no padding except one column after on W; the pool test
         * reads that back as zpWRight 1.
         */
        private fun pool(k: Int, s: Int) = ""","kH":$k,"kW":$k,"sH":$s,"sW":$s,"pHBefore":0,"pHAfter":0,"pWBefore":0,"pWAfter":1,"dataFormat":"HWC""""
        /**
         * Fusing and then expanding leaves ungrouped layers that each carry fusedOrigin naming
         * their group, which is the form the parser reads groups from.
         */
        private fun fused(edges: String, vararg layers: String) = ExpandFused(FuseLayersReplacer(load(edges, *layers)).replace()).replace()
        /**
         * The extendedAttr fragment that expansion leaves on a layer, naming its group.
         */
        private fun group(name: String) = ""","extendedAttr":{"fusedOrigin":"$name"}"""
        /**
         * Cuts the closing brace off a layer's JSON and appends the group attribute. The string
         * must therefore end with "}".
         */
        private fun String.inGroup(name: String) = dropLast(1) + group(name) + "}"
        /**
         * Conv i with its weight and bias consts; the conv and the given activations are all
         * placed in group (F)ci, so they form one fln without running fusion.
         */
        private fun activated(i: Int, vararg acts: String) = listOf(const("w$i", "[1,1,3,3]"), const("b$i", "[3]"), conv("c$i", "[8,8,3]").inGroup("(F)c$i")) +
            acts.map { it.inGroup("(F)c$i") }

        /**
         * Lazy, so the model is built and saved once and every test reads the same folder. The
         * logger is set up first, with output turned off.
         */
        val ser: File by lazy {
            Logger.initBuilder(SdspLoggerFactory.subprocessLogBuilder("test", Level.OFF, false))
            val nets = listOf(
                // 0 and 1: the conv net and the net with pooling, add/mul, reshape and softmax, fused by the tree's fusion
                fused("in>c1 w1>c1:1 b1>c1:2 c1>r1 r1>c2 w2>c2:1 b2>c2:2 c2>ad r1>ad:1 ad>out", placeholder("[8,8,3]"),
                    const("w1", "[1,1,3,3]"), const("b1", "[3]"), conv("c1", "[8,8,3]"), l("Relu", "r1", "[8,8,3]", relu6),
                    const("w2", "[1,1,3,3]"), const("b2", "[3]"), conv("c2", "[8,8,3]"), l("Add", "ad", "[8,8,3]"), out()),
                fused("in>mp mp>ap ap>ad k1>ad:1 ad>mu k2>mu:1 mu>rs rs>sm sm>out", placeholder("[8,8,4]"), l("MaxPool", "mp", "[4,4,4]", pool(2, 2)),
                    l("AvgPool", "ap", "[2,2,4]", pool(2, 2)), const("k1", "[2,2,4]"), l("Add", "ad", "[2,2,4]"), const("k2", "[2,2,4]"),
                    l("Mul", "mu", "[2,2,4]"), l("Reshape", "rs", "[16]", ""","shape":[16]"""), l("Softmax", "sm", "[16]", ""","axis":0"""), out()),
                // 2: a depthwise 3x3 conv
                load("in>gc wg>gc:1 bg>gc:2 gc>out", placeholder("[6,6,4]"), const("wg", "[3,3,1,4]"), const("bg", "[4]"),
                    conv("gc", "[6,6,4]", 3, 1, "1,1", "1,1").replace("\"group\":1", "\"group\":4"), out()),
                // 3: a sub of a const and its relu, one fln
                load("in>sb kc>sb:1 sb>rl rl>out", placeholder("[4,4,2]"), const("kc", "[4,4,2]"), l("Sub", "sb", "[4,4,2]", group("(F)sb")),
                    l("Relu", "rl", "[4,4,2]", ""","clippingValue":3.4028235E38""" + group("(F)sb")), out()),
                // 4: a global average pool
                load("in>gap gap>out", placeholder("[4,4,2]"), l("AvgPool", "gap", "[1,1,2]", pool(4, 1)), out()),
                // 5: a reshape that only drops a one, a slice and a gather of const indices
                load("in>rc rc>sl sl>ga ki>ga:1 ga>out", placeholder("[1,4,8]"), l("Reshape", "rc", "[4,8]", ""","shape":[4,8]"""),
                    l("Slice", "sl", "[4,4]", ""","begin":[0,2],"size":[4,4]"""), const("ki", "[2]"), l("TopKGather", "ga", "[4,2]", ""","axis":-1"""), out()),
                // 6: a sigmoid and a top-k whose values nobody reads
                load("in>sg sg>tk tk:1>out", placeholder("[4,8]"), l("Sigmoid", "sg", "[4,8]"),
                    l("TopK", "tk", "[4,2],[4,2]", ""","k":2""", "${qt(-4, 4)},${qt(0, 8)}"), out()),
                // 7: a multi-class NMS
                load("in>nms sc>nms:1 nms>o0 nms:1>o1 nms:2>o2 nms:3>o3 nms:4>o4", placeholder("[10,4]"),
                    l("Placeholder", "sc", "[10,3]", ""","dataFormat":"HWC","ordinal":1,"dtype":"INT8""""),
                    l("MultiClassNonMaxSuppression", "nms", "[5,4],[5],[5],[5],[1]", ""","maxDetections":5,"iouThreshold":0.5,"scoreThreshold":0.25""", List(5) { qt(-4, 4) }.joinToString()),
                    *Array(5) { """{"op":"Output","name":"o$it","ordinal":$it}""" }),
                // 8: convs fused with an add and an activation, before or after it
                load("in>c1 w1>c1:1 b1>c1:2 c1>a1 in>a1:1 a1>sw sw>c2 w2>c2:1 b2>c2:2 c2>a2 in>a2:1 a2>pr al>pr:1 pr>c3 w3>c3:1 b3>c3:2 c3>a3 in>a3:1 " +
                    "a3>hs hs>c4 w4>c4:1 b4>c4:2 c4>ge ge>a4 in>a4:1 a4>c5 w5>c5:1 b5>c5:2 c5>hg hg>a5 in>a5:1 a5>out", placeholder("[8,8,3]"), const("al", "[1]", 0.25f),
                    *(activated(1, l("Add", "a1", "[8,8,3]"), l("Swish", "sw", "[8,8,3]", ""","addValue":0.5""")) +
                        activated(2, l("Add", "a2", "[8,8,3]"), l("PRelu", "pr", "[8,8,3]", ""","addValue":0.125""")) +
                        activated(3, l("Add", "a3", "[8,8,3]"), l("HardSwish", "hs", "[8,8,3]", ""","addValue":0.75""")) +
                        activated(4, l("Gelu", "ge", "[8,8,3]", ""","approximate":true"""), l("Add", "a4", "[8,8,3]")) +
                        activated(5, l("HardSigmoid", "hg", "[8,8,3]", ""","alpha":0.375"""), l("Add", "a5", "[8,8,3]"))).toTypedArray(), out()),
                // 9: a fully connected layer grouped after a relu it does not read, and a gather on axis -2
                load("in>r r>o0 in>f wf>f:1 bf>f:2 f>o1 in>ga ki>ga:1 ga>o2", placeholder("[4,6]"), const("wf", "[6,3]"), const("bf", "[3]"), const("ki", "[2]"),
                    l("Relu", "r", "[4,6]", relu6).inGroup("(F)f"), l("FullyConnected", "f", "[4,3]", ""","weightLayout":["CI","CO"]""").inGroup("(F)f"),
                    l("TopKGather", "ga", "[2,6]", ""","axis":-2"""), out("o0"), out("o1"), out("o2")),
            )
            // Net i gets the name "neti" and index i. That index is the key the logic model's
            // "networks" object uses, as read by flns.
            val graphs = nets.mapIndexed { i, g -> NnGraph(NnGraphId("net$i", "$i", i.toShort(), emptyMap()), g.nodes, g.edges, g.spec) }
            // Each graph becomes a single uni graph, and all of them are saved together in one
            // model named "net.final".
            createTempDirectory("ser").toFile().also { dir ->
                Serializer.save(UniModel(graphs.map { NnUtils.nnToUniModel(it).uniGraphs.single() }), dir.path, "net.final")
            }
        }

        /** The networks of the logic model made of [nets]. */
        fun run(nets: String, hw: String = "empty"): JsonObject {
            val out = createTempDirectory("lm").toFile()
            LogicModelGeneration(LogicModelArgs(out.path, ser.path, "empty", nets, "empty", "empty", "empty", "empty", "empty", hw, "empty")).exec()
            return JsonParser.parseString(File(out, "logicModel.json").readText()).asJsonObject.getAsJsonObject("networks")
        }

        /**
         * The helpers below throw through Gson when a key is missing.
         */
        fun JsonObject.flns(net: Int) = getAsJsonObject("$net").getAsJsonArray("flns").map { it.asJsonObject }
        fun JsonObject.o(vararg keys: String) = keys.fold(this) { o, k -> o.getAsJsonObject(k) }
        /**
         * Returns the JSON text of the value, so string params keep their quotes (for example
         * "\"Swish\"") and numbers and arrays appear as written.
         */
        fun JsonObject.param(name: String) = o("params", name)["value"].toString()
        /**
         * Gives the id of the named tensor in the inputs or outputs section.
         */
        fun JsonObject.tensor(kind: String, name: String) = o(kind, name)["tensorId"].asString
    }

    @Test
    fun `converts the final model of a serialization folder into the logic model that convbe reads, with the debug files`() {
        val out = File(createTempDirectory("lm").toFile(), "out")
        // -n selects nets 0 and 1, and -d asks for the per-net debug files checked below.
        parserMain(arrayOf("--input-path", ser.path, "--output-path", out.path, "-d", "-n", "0,1", "--logger-level", "ERROR"))
        val nets = JsonParser.parseString(File(out, "logicModel.json").readText()).asJsonObject.getAsJsonObject("networks")
        // One fln per group in the graph's order; const layers give none.
        assertEquals(listOf("Placeholder", "ConvQReluQ", "ConvQReluQ", "Output"), nets.flns(0).map { it["flnType"].asString })
        // In net 1 the add of k1 and the mul by k2 form a single BinaryFused fln.
        assertEquals(listOf("Placeholder", "MaxPooling", "AvgPool", "BinaryFused", "Reshape", "SoftMax", "Output"), nets.flns(1).map { it["flnType"].asString })
        assertEquals("[\"CONV2D\",\"RELUX\"]", nets.flns(0)[1]["layersOfFln"].toString())
        // flnIds count up from 0 within a net.
        assertEquals(listOf(0, 1, 2, 3), nets.flns(0).map { it["flnId"].asInt })
        // The stand-alone flns of the chip and simulator lists are those without placeholder, output and const layers.
        val convIds = nets.flns(0).filter { it["flnType"].asString == "ConvQReluQ" }.map { it["dnnConvFlnId"].asString }
        assertEquals(convIds, File(out, "net0/flnSaChipList.txt").readLines())
        assertEquals(convIds, File(out, "net0/flnSaSimList.txt").readLines())
        // A row of the fln reader for the first conv fln, showing its output RELUX with shape [8,
        // 8, 3].
        assertTrue(File(out, "net0/flnReader.csv").readLines().contains("${convIds[0]},out,RELUX,0,\"[8, 8, 3]\",-1,8,0,0,0,0"))

        val be = createTempDirectory("be").toFile()
        // The back end reads the logic model folder. Its log names each fln by net, index and
        // type.
        EtdModelGeneration(out.path, be.path, false, false, "OFF", 0).exec()
        assertTrue("net 1 fln 3 BinaryFused" in File(be, "log/etd.log").readText())
    }

    @Test
    fun `conv flns take their residual from the add's outside input, and grouped ones a scratch, optimised on LYNX when depthwise`() {
        // Net 0's second conv fln: ad's other input is r1, so r1:0 is the residual, and the add
        // stands before any relu.
        val residual = run("0").flns(0)[2]
        assertEquals(listOf("r1:0", "true", "true"), listOf(residual.tensor("inputs", "residual"), residual.param("resFlag"), residual.param("resBeforeReluFlag")))
        // Net 2's conv has group 4 on 4 channels, so it becomes a grouped conv fln with four
        // groups.
        val grouped = run("2").flns(2)[1]
        assertEquals(listOf("ConvGrQReluQ", "4"), listOf(grouped["flnType"].asString, grouped.param("numOfGroups")))
        // The output keys keep this order: ofmap first, then the scratch.
        assertEquals(listOf("ofmap", "scratch"), grouped.o("outputs").keySet().toList())
        assertEquals("ConvGrOptQReluQ", run("2", "lynx").flns(2)[1]["flnType"].asString)
    }

    @Test
    fun `conv flns read each activation's values from its own layer, wherever it stands in the fusion`() {
        // Net 8's five conv flns, in group order 1 to 5.
        val flns = run("8").flns(8).filter { it["flnType"].asString == "ConvQReluQ" }
        assertEquals(listOf("\"Swish\"", "0.5"), listOf(flns[0].param("nonLinearName"), flns[0].param("nonLinAddValueName")))
        // The PRelu alpha 0.25 comes from the const al on its second input.
        assertEquals(listOf("\"Prelu\"", "0.25", "0.125"), listOf("nonLinearName", "pReluAlphaName", "nonLinAddValueName").map { flns[1].param(it) })
        assertEquals(listOf("\"HardSwish\"", "0.75"), listOf(flns[2].param("nonLinearName"), flns[2].param("nonLinAddValueName")))
        assertEquals(listOf("\"Gelu\"", "true"), listOf(flns[3].param("nonLinearName"), flns[3].param("geluApproxName")))
        assertEquals(listOf("\"HardSigmoid\"", "0.375"), listOf(flns[4].param("nonLinearName"), flns[4].param("hardSigmoidAlphaName")))
    }

    @Test
    fun `a fully connected fln takes its matmul wherever it stands, and a gather counts a negative axis from the end`() {
        // Net 9's relu shares the group (F)f and stands before the fully connected layer. The fln
        // is still found and takes f's input, weight and output.
        val (fc, gather) = run("9").flns(9).let { f -> f.single { it["flnType"].asString == "FullyConnected" } to f.single { it["flnType"].asString == "Gather" } }
        assertEquals(listOf("in:0", "wf:0", "f:0"), listOf(fc.tensor("inputs", "ifmap"), fc.o("consts", "coeff", "desc")["tensorId"].asString, fc.tensor("outputs", "ofmap")))
        // Axis -2 on the rank-2 input [4,6] counts from the end to axis 0.
        assertEquals("0", gather.param("axisName"))
    }

    @Test
    fun `binary flns keep const operands as consts, follow a fused relu, and an add with a mul is one fused fln`() {
        // Net 3's sub and relu form one fln. The const kc stays under consts instead of inputs.
        val sub = run("3").flns(3)[1]
        // The relu clips at the largest float value, 3.4028235E38, and the fln reports
        // Double.MAX_VALUE as its upper threshold.
        assertEquals(listOf("BinaryOp", "\"Sub\"", "${Double.MAX_VALUE}"), listOf(sub["flnType"].asString, sub.param("binaryOpType"), sub.param("reluThHigh")))
        assertEquals(listOf("in:0", "kc:0", "rl:0"), listOf(sub.tensor("inputs", "ifmap0"), sub.o("consts", "ifmap1", "desc")["tensorId"].asString, sub.tensor("outputs", "ofmap")))
        // Net 1: the add and the mul become one AddMul fln. It reads ap:0, writes mu:0 and holds
        // k1 and k2 as ifmap1 and ifmap2.
        val fused = run("1").flns(1)[3]
        assertEquals(listOf("\"AddMul\"", "ap:0", "mu:0"), listOf(fused.param("binaryFusedTypeName"), fused.tensor("inputs", "ifmap0"), fused.tensor("outputs", "ofmap")))
        assertEquals(setOf("ifmap1", "ifmap2"), fused.o("consts").keySet())
    }

    @Test
    fun `pools take their window from the layer, and no parser takes a global average pool`() {
        // Index 0 is the placeholder, so 1 and 2 are the max and avg pools.
        val (max, avg) = run("1").flns(1).subList(1, 3)
        // From pool(2, 2): stride 2, kernel 2, no padding before H, one column after W.
        assertEquals(listOf("2", "2", "0", "1"), listOf("strideH", "kernelW", "zpHLow", "zpWRight").map { max.param(it) })
        assertEquals(listOf("ap", "mp:0"), listOf(avg["dnnConvLayerId"].asString, avg.tensor("inputs", "ifmap")))
        // Net 4's pool covers the whole 4x4 input. Generating it throws with a message naming the
        // unsupported fln.
        val e = assertFailsWith<RuntimeException> { run("4") }
        assertTrue("does not support fln" in e.message!!, e.message)
    }

    @Test
    fun `a reshape that only drops ones is a copy, others take a scratch, and slices and gathers take their params and const indices`() {
        // Net 5: [1,4,8] to [4,8] only drops a leading 1, so the reshape becomes a Copy writing
        // rc:0.
        val (copy, slice, gather) = run("5").flns(5).subList(1, 4)
        assertEquals(listOf("Copy", "rc:0"), listOf(copy["flnType"].asString, copy.tensor("outputs", "ofmap")))
        // begin [0,2] and size [4,4] give the offset and length, with step 1 in each dimension.
        assertEquals(listOf("[0,2]", "[1,1]", "[4,4]"), listOf("sliceOffset", "sliceInc", "sliceLength").map { slice.param(it) })
        // Axis -1 on the rank-2 input [4,4] becomes 1, and the const ki is held as indices under
        // consts.
        assertEquals(listOf("Gather", "1"), listOf(gather["flnType"].asString, gather.param("axisName")))
        assertEquals(setOf("ifmap") to setOf("indices"), gather.o("inputs").keySet() to gather.o("consts").keySet())
        // [2,2,4] to [16] changes more than ones, so Reshape is kept and takes scratch tensor
        // rs:1.
        val reshape = run("1").flns(1)[4]
        assertEquals(listOf("Reshape", "rs:1"), listOf(reshape["flnType"].asString, reshape.tensor("outputs", "scratch")))
    }

    @Test
    fun `activations, softmax and top-k take their function, axis and the read output`() {
        val (sigmoid, topK) = run("6").flns(6).subList(1, 3)
        assertEquals(listOf("NonLinActFunc", "\"Sigmoid\""), listOf(sigmoid["flnType"].asString, sigmoid.param("nonLin")))
        // Top-k on [4,8] with axis 1 and k 2. Only output 1 of tk is read, so tk:1 is the ofmap.
        assertEquals(listOf("1", "2", "tk:1"), listOf(topK.param("axisName"), topK.param("kSize"), topK.tensor("outputs", "ofmap")))
        // Net 1's softmax has axis 0, reported as chIndex 0.
        assertEquals("0", run("1").flns(1)[5].param("chIndex"))
    }

    @Test
    fun `an NMS fln has its five outputs and an 8-bit scratch after them`() {
        val nms = run("7").flns(7).single { it["flnType"].asString == "NMS" }
        assertEquals(listOf("ofmapBoxes", "ofmapScore", "ofmapClasses", "ofmapIndices", "ofmapNofScoresAboveThr", "scratch"), nms.o("outputs").keySet().toList())
        // The scratch takes the next output index after the five real outputs, 8 bits and [1.0] in
        // ml.
        assertEquals(listOf("nms:5", "8", "[1.0]"), nms.o("outputs", "scratch").let { listOf(it["tensorId"].asString, it["nBits"].toString(), it["ml"].toString()) })
        // Boxes come from the first input and scores from placeholder sc. The limits are copied
        // from maxDetections, iouThreshold and scoreThreshold.
        assertEquals(listOf("in:0", "sc:0", "5", "0.5", "0.25"), listOf(nms.tensor("inputs", "boxes"), nms.tensor("inputs", "scores"),
            nms.param("maxTotalBoxes"), nms.param("iouThd"), nms.param("scoreThd")))
    }

    @Test
    fun `flns are selected by a range, else a list, else layer and fln types together, else all`() {
        // Forces the lazy model to be built, and the logger to be set up, before any
        // LogicModelArgs is made.
        ser
        // LogicModelArgs takes the fln types before the layer types and the list last, so the
        // positions differ from this helper's parameter order.
        fun select(from: String = "empty", len: String = "empty", list: String = "empty", layers: String = "empty", flns: String = "empty") =
            LogicModelArgs("x", ser.path, "empty", "0", from, len, flns, layers, list, "empty", "empty").getFlnIndices(DnnConvModel(0))
        // The keys join fln type and flnId, as in "ConvQReluQ2", and map to dnnConvFlnId.
        val types = run("0").flns(0).associate { it["flnType"].asString + it["flnId"] to it["dnnConvFlnId"].asInt }
        // A range start 3 with length 2 gives 3 and 4, and the list is ignored.
        assertEquals(listOf(3, 4), select("3", "2", "0,6"))
        // With length "all" the list 0,6 is used instead of the range.
        assertEquals(listOf(0, 6), select("3", "all", "0,6"))
        // Only the fln of type ConvQReluQ holding an ADD layer matches, which is net 0's second
        // conv fln. MAX and Relu match nothing.
        assertEquals(listOf(types.getValue("ConvQReluQ2")), select(layers = "ADD,MAX", flns = "ConvQReluQ,Relu"))
        assertEquals(listOf(types.getValue("Placeholder0"), types.getValue("Output3")), select(layers = "ALL", flns = "Placeholder,Output"))
        // Layer types without fln types give the indices 0 to 7.
        assertEquals((0..7).toList(), select(layers = "ALL"))
    }
}
