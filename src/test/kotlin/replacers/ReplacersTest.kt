/*
 * Tests graph rewrite passes (replacers) on small NnGraphs. Each graph is either built directly
 * from layer objects or written as a JSON model file and loaded. Each test runs one or more
 * replacers and checks the result's node names, ops, edge strings and layer fields. The top-level
 * helpers build the JSON: qt gives a quantisation type, l wraps any layer, placeholder, const,
 * conv and out fill in op-specific fields, and load turns an edge string plus layer strings into a
 * graph. The edges and layer helpers read results back as comparable strings and by name. Several
 * tests chain replacers, feeding each output graph into the next.
 */
package replacers

import dorsaTo.DorsaTo
import dorsaTo.nnSpecifics
import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId
import java.nio.file.Files
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.InsertedGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.ResizeMethod
import uni.model.model.uni.layer.UniLayerReduce
import uni.model.model.uni.layer.UniLayerResize
import uni.model.model.uni.layer.UniLayerSoftmax
import uni.model.model.uni.layer.UniLayerTranspose
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerNeg
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPad
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni.model.model.uni.layer.shapeOf
import uni_extensions.ExtendedProperties
import uni_extensions.layers.UniLayerFused

/**
 * Builds the JSON of a per-tensor quantisation type, 8 bits unless given; min and max are inserted
 * as written, so qt(-4, 4) gives a -4..4 range.
 */
internal fun qt(min: Number, max: Number, bits: Int = 8) = """{"@type":"QtypePerTensor","nBits":$bits,"minMax":{"min":$min,"max":$max}}"""

/** A layer of a model file: op, name, one output shape and dtype, then its other fields. */
internal fun l(op: String, name: String, shape: String, more: String = "", dtype: String = qt(-4, 4)) =
    """{"op":"$op","name":"$name","outShapes":[$shape],"outDtypes":[$dtype]$more}"""

/**
 * Always named "in", HWC, ordinal 0, INT8. The extra-fields string starts with a comma because l
 * pastes it right after outDtypes.
 */
internal fun placeholder(shape: String, dtype: String = qt(-4, 4)) = l("Placeholder", "in", shape, ""","dataFormat":"HWC","ordinal":0,"dtype":"INT8"""", dtype)
/**
 * The data is written through List.toString, so const("b", "[2]", 0f, 0f) gives [0.0, 0.0]. The
 * const's own dtype field is -1..1, while its output dtype keeps l's -4..4 default.
 */
internal fun const(name: String, shape: String, vararg data: Float) = l("Const", name, shape, ""","floatData":${data.toList()},"dtype":${qt(-1, 1)}""")
/**
 * Uses one kernel size k and one stride s for both axes. pH and pW are "before,after" pairs split
 * on the comma, so pH = "1,0" gives pHBefore 1 and pHAfter 0. Rates are fixed at 1.
 */
internal fun conv(name: String, shape: String, k: Int = 1, s: Int = 1, pH: String = "0,0", pW: String = "0,0") = l("Conv2D", name, shape,
    pH.split(',').let { h -> pW.split(',').let { w -> ""","kH":$k,"kW":$k,"group":1,"sH":$s,"sW":$s,"pHBefore":${h[0]},"pHAfter":${h[1]},"pWBefore":${w[0]},"pWAfter":${w[1]},""" } } +
        """"rate0":1,"rate1":1,"dataFormat":"HWC","weightsLayout":["H","W","CI","CO"]""")
/**
 * An output carries no shapes or dtypes, so it is written directly rather than through l.
 */
internal fun out(name: String = "out") = """{"op":"Output","name":"$name","ordinal":0}"""

/** The one graph of a model file made of [layers] and [edges] written "from>to", with ports as "conv:1". */
internal fun load(edges: String, vararg layers: String): NnGraph {
    // Turns "conv:1" into "conv", 1, and a name without a port into port 0.
    fun end(s: String) = s.split(':').let { "\"${it[0]}\", ${it.getOrElse(1) { "0" }}" }
    // Edges are separated by single spaces, so "in>c w>c:1" becomes ["in", 0, "c", 0], ["w", 0,
    // "c", 1]. A token without '>' has no second part and fails the destructuring.
    val e = edges.split(' ').joinToString { it.split('>').let { (f, t) -> "[${end(f)}, ${end(t)}]" } }
    // The model goes to a temporary file that is deleted when the JVM exits.
    val file = Files.createTempFile("g", ".um.pb").toFile().apply { deleteOnExit() }
    file.writeText("""{"graphs":[{"name":"g","id":"0","ordinal":0,"metadata":{},"layers":[${layers.joinToString()}],"edges":[$e]}]}""")
    // The converter reads the file by path and DorsaTo turns the model into NnGraphs; single()
    // fails unless exactly one graph comes out.
    return DorsaTo.fromUniModel(GraphDefToUniModelConverter.convert(file.path)).nnGraphs.single()
}

/**
 * Keeping edges as a set makes assertions ignore edge order, and duplicate edges collapse into
 * one.
 */
internal fun edges(g: NnGraph) = g.edges.map { "${it.from.name}:${it.fromIndex}->${it.to.name}:${it.toIndex}" }.toSet()
/**
 * single fails if the name is missing or taken twice, so every lookup also checks that names stay
 * unique.
 */
internal fun NnGraph.layer(name: String) = nodes.single { it.name == name }

class ReplacersTest {
    /**
     * Graph id for the hand-built graphs; the first test checks that a replacer carries it into
     * its result.
     */
    private val gid = NnGraphId("g", "0", 0, emptyMap())
    /**
     * Shared 2x3 HWC INT8 input with a float output dtype, the source of every hand-built graph.
     */
    private val input = UniLayerPlaceholder("in", DataFormat.HWC, 0, PlaceholderDtype.INT8, listOf(shapeOf(2, 3)), listOf(Dfloat))

    @Test
    fun `a replacer's insert takes over the ports of what it replaces`() {
        val neg = UniLayerNeg("neg", listOf(shapeOf(2, 3)), listOf(Dfloat))
        val (o1, o2) = listOf(UniLayerOutput("o1", 0), UniLayerOutput("o2", 1))
        // neg fans out to two outputs, so the test covers an insert taking over more than one
        // reader of one port.
        val g = NnGraph(gid, listOf(input, neg, o1, o2), listOf(NnEdge(input, 0, neg, 0), NnEdge(neg, 0, o1, 0), NnEdge(neg, 0, o2, 0)), nnSpecifics)

        // The expected edges put the zero const on port 0 and the original input on port 1 of the
        // sub, computing 0 - x. Both outputs move from neg to the sub.
        val r = NegToSub(g).replace()
        assertEquals(listOf("in", "neg_zero", "neg_sub_zero", "o1", "o2"), r.nodes.map { it.name })
        assertEquals(setOf("in:0->neg_sub_zero:1", "neg_zero:0->neg_sub_zero:0", "neg_sub_zero:0->o1:0", "neg_sub_zero:0->o2:0"), edges(r))
        // The inserted zero constant is a 1x1 tensor.
        assertEquals(listOf(shapeOf(1, 1)), (r.nodes[1] as UniLayerConst).outShapes)
        assertEquals(gid, r.gid)
        assertEquals("", r.problems.toString())
    }

    @Test
    fun `unused layers go back to the last used one, and a graph left empty is reported`() {
        val (relu, a, b) = listOf(UniLayerRelu("relu", 6f), UniLayerRelu("a", 6f), UniLayerRelu("b", 6f))
        val out = UniLayerOutput("out", 0)
        // a and b hang off the input but reach no output, while relu feeds out.
        val g = NnGraph(gid, listOf(input, relu, a, b, out),
            listOf(NnEdge(input, 0, relu, 0), NnEdge(relu, 0, out, 0), NnEdge(input, 0, a, 0), NnEdge(a, 0, b, 0)), nnSpecifics)
        val r = RemoveRedundantLayers(g).replace()
        assertEquals(listOf("in", "relu", "out"), r.nodes.map { it.name })
        assertEquals(setOf("in:0->relu:0", "relu:0->out:0"), edges(r))
        // A second run on a graph with nothing left to remove returns the very same object.
        assertSame(r, RemoveRedundantLayers(r).replace())

        // With no output at all, no layer counts as used, and the result reports that it has no
        // nodes.
        val empty = RemoveRedundantLayers(NnGraph(gid, listOf(input, relu), listOf(NnEdge(input, 0, relu, 0)), nnSpecifics)).replace()
        assertEquals("The graph has no nodes", empty.problems.toString())
    }

    /**
     * Edge string shared by the conv tests: input on port 0, weights on 1, bias on 2, conv into
     * out.
     */
    private val convIn = "in>c w>c:1 b>c:2 c>out"
    /**
     * Weights of a 1x1 conv from 3 to 2 channels (six values for [1,1,3,2]) and a two-value zero
     * bias.
     */
    private val weights = arrayOf(const("w", "[1,1,3,2]", 1f, 0f, 0f, 1f, 0f, 0f), const("b", "[2]", 0f, 0f))

    @Test
    fun `a 1x1 conv with stride becomes pad, slice and a stride-1 conv, and a zero pad before a conv goes into its padding`() {
        // With H padded by 1 before, the 8x8 input has 9 rows. A stride-2 1x1 conv keeps rows 0,
        // 2, 4, 6 and 8, giving 5, and 8 columns give 4, which matches the declared [5,4,2].
        val strided = Conv2dStrideKReplacer(load(convIn, placeholder("[8,8,3]"), *weights, conv("c", "[5,4,2]", s = 2, pH = "1,0"), out())).replace()
        // The pad gets the name c_isp and the slice c_is; the conv keeps its own name.
        assertEquals(listOf("Pad", "StrideSlice", "Conv2D"), listOf("c_isp", "c_is", "c").map { strided.layer(it).op })
        assertEquals(setOf("in:0->c_isp:0", "c_isp:0->c_is:0", "c_is:0->c:0", "w:0->c:1", "b:0->c:2", "c:0->out:0"), edges(strided))
        // The H padding goes on the H axis.
        assertEquals(listOf(1 to 0, 0 to 0, 0 to 0), (strided.layer("c_isp") as UniLayerPad).padList)
        // The slice keeps every second row and column and every channel.
        assertEquals(listOf(2, 2, 1), (strided.layer("c_is") as UniLayerStrideSlice).stride)
        // The conv is left with stride 1 and no padding, since both moved into the new layers.
        assertEquals(listOf(1, 1, 0, 0), (strided.layer("c") as UniLayerConv2D).run { listOf(sH, sW, pHBefore, pWBefore) })

        // The pad grows 8x8 to 9x10 with the constant 0.
        val padded = load("in>p p>c w>c:1 b>c:2 c>out", placeholder("[8,8,3]"), l("Pad", "p", "[9,10,3]", ""","padList":[[1,0],[0,2],[0,0]],"constantValues":0"""),
            *weights, conv("c", "[9,10,2]"), out())
        val joined = ConvPadJoinerKReplacer(padded).replace()
        // The pad layer is gone, and the conv reads the input directly.
        assertEquals(setOf("in:0->c:0", "w:0->c:1", "b:0->c:2", "c:0->out:0"), edges(joined))
        // The pad's [1,0] on H and [0,2] on W become the conv's before and after padding.
        assertEquals(listOf(1, 0, 0, 2), (joined.layer("c") as UniLayerConv2D).run { listOf(pHBefore, pHAfter, pWBefore, pWAfter) })
    }

    /**
     * Pool JSON with a square kernel k, stride 1 and no padding.
     */
    private fun pool(op: String, name: String, shape: String, k: Int) =
        l(op, name, shape, ""","kH":$k,"kW":$k,"sH":1,"sW":1,"pHBefore":0,"pHAfter":0,"pWBefore":0,"pWAfter":0,"dataFormat":"HWC"""")

    @Test
    fun `global pools become reduces, a reduce over no axis an identity and an up-sampling a resize`() {
        // a's kernel of 8 covers the whole 8x8 input and m's kernel of 1 the whole 1x1 result, so
        // both are global. a2's 1x1 kernel over a 2x2 input is not global, and it stays an
        // AvgPool.
        val g = load("in>a a>m m>r r>u u>a2 a2>out", placeholder("[8,8,3]"), pool("AvgPool", "a", "[1,1,3]", 8), pool("MaxPool", "m", "[1,1,3]", 1),
            l("ReduceSum", "r", "[1,1,3]", ""","axes":[],"keepDims":true"""),
            l("UpSampling2D", "u", "[2,2,3]", ""","height":2,"width":2,"method":"NEAREST","dataFormat":"HWC""""), pool("AvgPool", "a2", "[2,2,3]", 1), out())
        // Each replacer's constructor is applied to the previous result in turn, starting from g.
        val r = listOf(::AvgPoolToReduceMeanReplacer, ::MaxPoolToReduceMaxKReplacer, ::ReduceIdentityReplacer, ::UpSampling2DKReplacer)
            .fold(g) { graph, replacer -> replacer(graph).replace() }
        assertEquals(listOf("Placeholder", "ReduceMean", "ReduceMax", "Identity", "Resize", "AvgPool", "Output"), r.nodes.map { it.op })
        // The global average becomes a mean over axes 0 and 1, which are H and W in HWC.
        assertEquals(listOf(0, 1), (r.layer("a") as UniLayerReduce).axes)
        assertEquals(ResizeMethod.BILINEAR, (r.layer("u") as UniLayerResize).method)
        // Each rewrite replaces a layer under the same name, so the edge set is unchanged.
        assertEquals(edges(g), edges(r))
    }

    @Test
    fun `slices and pads over several axes become chains over one axis each, and a long rank-3 slice a rank-1 one`() {
        // The slice cuts W to 2..6 and C to 0..2, two axes at once, and the pad widens H and W.
        val g = load("in>s s>p p>out", placeholder("[8,8,3]"),
            l("StrideSlice", "s", "[8,4,2]", ""","begin":[0,2,0],"end":[8,6,2],"stride":[1,1,1],"beginMask":0,"endMask":0,"ellipsisMask":0,"newAxisMask":0,"shrinkAxisMask":0"""),
            l("Pad", "p", "[10,6,2]", ""","padList":[[1,1],[0,2],[0,0]],"constantValues":0"""), out())
        val r = PadTo1dKReplacer(SliceTo1dKReplacer(g).replace()).replace()
        // s_dim_2 is inserted before s, and the pad splits into p_to1d_0 then p_to1d_1.
        assertEquals(listOf("in", "s_dim_2", "s", "p_to1d_0", "p_to1d_1", "out"), r.nodes.map { it.name })
        // s_dim_2 cuts only the channel axis, to 2 channels.
        assertEquals(listOf(listOf(0, 0, 0), listOf(8, 8, 2)), (r.layer("s_dim_2") as UniLayerStrideSlice).run { listOf(begin, end) })
        // s keeps its own begin and end; on the 2-channel input they now cut only W.
        assertEquals(listOf(listOf(0, 2, 0), listOf(8, 6, 2)), (r.layer("s") as UniLayerStrideSlice).run { listOf(begin, end) })
        // Each new pad keeps one axis of [[1,1],[0,2],[0,0]], H first, then W.
        assertEquals(listOf(listOf(1 to 1, 0 to 0, 0 to 0), listOf(0 to 0, 0 to 2, 0 to 0)), listOf("p_to1d_0", "p_to1d_1").map { (r.layer(it) as UniLayerPad).padList })
        assertEquals(setOf("in:0->s_dim_2:0", "s_dim_2:0->s:0", "s:0->p_to1d_0:0", "p_to1d_0:0->p_to1d_1:0", "p_to1d_1:0->out:0"), edges(r))

        // A rank-3 slice of 100000 along the middle axis, whose output dtype is per axis on axis
        // 2.
        val long = StrideSliceSqueezeExpandKReplacer(load("in>t t>out", placeholder("[1,200000,1]"),
            l("StrideSlice", "t", "[1,100000,1]", ""","begin":[0,0,0],"end":[1,100000,1],"stride":[1,1,1],"beginMask":0,"endMask":0,"ellipsisMask":0,"newAxisMask":0,"shrinkAxisMask":0""",
                """{"@type":"QtypePerAxis","nBits":8,"minMaxes":[{"min":-4,"max":4}],"axis":2}"""), out())).replace()
        // t_sssr before the slice and t_sser after it squeeze to rank 1 and expand back.
        assertEquals(listOf("in", "t_sssr", "t", "t_sser", "out"), long.nodes.map { it.name })
        assertEquals(listOf(listOf(200000), listOf(100000), listOf(1, 100000, 1)), long.nodes.subList(1, 4).map { it.outShapes.single().elements })
        // The rank-1 squeeze has its ml axis on axis 0, as the rank-1 slice has.
        assertEquals(long.layer("t").outDtypes, long.layer("t_sssr").outDtypes)
    }

    /**
     * Split JSON with one output shape and one -4..4 dtype per piece; numSplit is the count of
     * shapes.
     */
    private fun split(name: String, dim: Int, vararg shapes: String) =
        l("Split", name, shapes.joinToString(), ""","splitDim":$dim,"numSplit":${shapes.size}""", shapes.joinToString { qt(-4, 4) })

    @Test
    fun `a chain of splits becomes slices of the output the first split reads, with each used output going on`() {
        // tk's second output feeds split a. a's first piece feeds b and its third feeds c, while
        // its middle piece is read by nothing. c's first piece feeds d, which splits on axis 1.
        val g = load("in>tk tk>o0 tk:1>a a>b a:2>c b>ob0 b:1>ob1 c>d c:1>oc1 d>od0 d:1>od1", placeholder("[6,4]"),
            l("TopK", "tk", "[6,4],[6,4]", ""","k":4""", "${qt(-4, 4)},${qt(-4, 4)}"), out("o0"), split("a", 0, "[2,4]", "[2,4]", "[2,4]"),
            split("b", 0, "[1,4]", "[1,4]"), split("c", 0, "[1,4]", "[1,4]"), split("d", 1, "[1,2]", "[1,2]"),
            *listOf("ob0", "ob1", "oc1", "od0", "od1").map { out(it) }.toTypedArray())
        val r = SplitToSliceKReplacer(g).replace()
        // Each split becomes one slice per piece, named after it with sts and the index. Each
        // slice reads what its split read: all three of a's slices read tk:1, even the unread
        // middle one, and b's slices read a's first slice.
        assertEquals(setOf("in:0->tk:0", "tk:0->o0:0", "tk:1->asts0:0", "tk:1->asts1:0", "tk:1->asts2:0", "asts0:0->bsts0:0", "asts0:0->bsts1:0",
            "asts2:0->csts0:0", "asts2:0->csts1:0", "csts0:0->dsts0:0", "csts0:0->dsts1:0", "bsts0:0->ob0:0", "bsts1:0->ob1:0", "csts1:0->oc1:0",
            "dsts0:0->od0:0", "dsts1:0->od1:0"), edges(r))
    }

    @Test
    fun `shapes are worked out again for every layer with inputs, and fresh names skip the taken ones`() {
        // r declares [2,2,3] although its input is 8x8x3 and relu keeps the shape, so the pass
        // must derive [8,8,3].
        val g = load("in>r", placeholder("[8,8,3]"), l("Relu", "r", "[2,2,3]", ""","clippingValue":6"""))
        assertEquals(listOf(shapeOf(8, 8, 3)), CalculateShapesReplacer(g).replace().layer("r").outShapes)
        val namer = GraphNameProvider(g)
        // Each call reserves the name it returns, so four requests for x give x, x_1, x_2 and x_3.
        assertEquals(listOf("x", "x_1", "x_2", "x_3"), List(4) { namer.nameFor("x") })
    }

    @Test
    fun `relu chains merge, activations move before reshapes, softmax goes to the last axis and matmul inputs to rank 2`() {
        // r1 clips at 6 with range 0..6, and r2 clips at 3 with range -6..6.
        val relus = ReluMergerKReplacer(load("in>r1 r1>r2 r2>out", placeholder("[4]"), l("Relu", "r1", "[4]", ""","clippingValue":6""", qt(0, 6)),
            l("Relu", "r2", "[4]", ""","clippingValue":3""", qt(-6, 6)), out())).replace()
        // The two relus become one, named after the first with _merged.
        assertEquals(setOf("in:0->r1_merged:0", "r1_merged:0->out:0"), edges(relus))
        // The merged relu keeps the smaller clipping value, 3, and the expected output dtype is
        // r2's -6..6.
        assertEquals(3f, (relus.layer("r1_merged") as UniLayerRelu).clippingValue)
        assertEquals(QtypePerTensor(8, MinMaxOpenEnded(-6f, 6f)), relus.layer("r1_merged").outDtypes.single())

        val moved = MatmulReshapeActivationKReplacer(load("in>f w>f:1 b>f:2 f>rs rs>sg sg>out", placeholder("[4]"), const("w", "[4,6]"), const("b", "[6]"),
            l("FullyConnected", "f", "[6]", ""","weightLayout":["CI","CO"]"""), l("Reshape", "rs", "[2,3]", ""","shape":[2,3]"""), l("Sigmoid", "sg", "[2,3]"), out())).replace()
        // The sigmoid now reads f and the reshape reads the sigmoid, so the activation works on
        // the flat output.
        assertEquals(setOf("in:0->f:0", "w:0->f:1", "b:0->f:2", "f:0->sg:0", "sg:0->rs:0", "rs:0->out:0"), edges(moved))
        assertEquals(listOf(shapeOf(6)), moved.layer("sg").outShapes)

        val softmax = SoftmaxAxisReplacer(load("in>sm sm>out", placeholder("[2,3,4]"), l("Softmax", "sm", "[2,3,4]", ""","axis":1"""), out())).replace()
        // A transpose in (_saitr), a softmax (_sa) and a transpose out (_saotr) take the place of
        // the one layer.
        assertEquals(listOf("in", "sm_saitr", "sm_sa", "sm_saotr", "out"), softmax.nodes.map { it.name })
        // Swapping axes 1 and 2 moves the softmax axis last: [2,3,4] becomes [2,4,3].
        assertEquals(listOf(0, 2, 1), (softmax.layer("sm_saitr") as UniLayerTranspose).axisSelect)
        assertEquals(listOf(shapeOf(2, 4, 3)), softmax.layer("sm_sa").outShapes)
        assertEquals(-1, (softmax.layer("sm_sa") as UniLayerSoftmax).axis)

        // Both matmuls read the rank-3 input and the const w.
        val matmul = MatMulKReplacer(load("in>mm w>mm:1 mm>out in>mm2 w>mm2:1 mm2>o2", placeholder("[1,2,3]"), const("w", "[3,4]"), l("Matmul", "mm", "[2,4]"), out(),
            l("Matmul", "mm2", "[2,4]"), out("o2"))).replace()
        // A producer read by two matmuls gets a reshape of its own name for each.
        assertEquals(setOf("in:0->in_amr:0", "w:0->w_bmr:0", "in_amr:0->mm:0", "w_bmr:0->mm:1", "mm:0->out:0",
            "in:0->in_amr_1:0", "w:0->w_bmr_1:0", "in_amr_1:0->mm2:0", "w_bmr_1:0->mm2:1", "mm2:0->o2:0"), edges(matmul))
        // The [1,2,3] input is reshaped to [2,3], dropping the leading 1.
        assertEquals(listOf(shapeOf(2, 3)), matmul.layer("in_amr").outShapes)
    }

    @Test
    fun `quantisation types propagate onto float edges, ranges become symmetric and a conv before a prelu gets 16 bits`() {
        val float = """{"@type":"Dfloat"}"""
        // The string replace swaps the conv's default -4..4 output dtype for Dfloat. The input and
        // the conv are float, and the relus after them carry 0..6 and 0..2.
        val g = PropagateQuantization(load("in>r r>c w>c:1 b>c:2 c>r2 r2>out", placeholder("[8,8,3]", float), l("Relu", "r", "[8,8,3]", ""","clippingValue":6""", qt(0, 6)),
            *weights, conv("c", "[8,8,2]").replace(qt(-4, 4), float), l("Relu", "r2", "[8,8,2]", ""","clippingValue":6""", qt(0, 2)), out())).replace()
        // The input takes the range 0..6 from the relu it feeds, and its placeholder dtype becomes
        // UINT8.
        assertEquals(PlaceholderDtype.UINT8, (g.layer("in") as UniLayerPlaceholder).dtype)
        assertEquals(listOf(QtypePerTensor(8, MinMaxOpenEnded(0f, 6f))), g.layer("in").outDtypes)
        // The conv takes the 0..2 range of the relu after it.
        assertEquals(listOf(QtypePerTensor(8, MinMaxOpenEnded(0f, 2f))), g.layer("c").outDtypes)

        val mm = load("in>ad k>ad:1 ad>out", placeholder("[4]", qt(-3, 5)), l("Const", "k", "[1]", ""","floatData":[1],"dtype":${qt(-3, 2)}"""), l("Add", "ad", "[4]"), out())
        val sym = MinMaxOpenEndedReplacer(mm).replace()
        // The input's -3..5 is expected to become -8..8, and k's output range -2..2.
        assertEquals(listOf(MinMaxOpenEnded(-8f, 8f), MinMaxOpenEnded(-2f, 2f)), listOf("in", "k").map { (sym.layer(it).outDtypes.single() as QtypePerTensor).minMax })
        // The add is left as the very same layer object.
        assertSame(mm.layer("ad"), sym.layer("ad"))

        val prelu = ConvPreluMlKReplacer(load("in>c w>c:1 b>c:2 c>pr a>pr:1 pr>out", placeholder("[8,8,3]"), *weights, conv("c", "[8,8,2]").replace(qt(-4, 4), float),
            const("a", "[1]", 0.1f), l("PRelu", "pr", "[8,8,2]"), out())).replace()
        // The float conv before the prelu is expected to become a 16-bit per-tensor type with
        // range -64..64.
        assertEquals(listOf(QtypePerTensor(16, MinMaxOpenEnded(-64f, 64f))), prelu.layer("c").outDtypes)
    }

    @Test
    fun `unread outputs get sinks and lose them again, casts become identities, and a fused layer expands with each reader on its port`() {
        // SplitV has three outputs, but only port 2 is read.
        val g = load("in>sv sv:2>cs cs>out", placeholder("[6,2]"), l("SplitV", "sv", "[1,2],[2,2],[3,2]", ""","splitDim":0,"splitSizes":[1,2,3]""",
            List(3) { qt(-4, 4) }.joinToString()), l("Cast", "cs", "[3,2]"), out())
        val sinks = AddDevNull(g).replace()
        // Subtracting the original edges leaves only the sinks, one for each unread port, named
        // after the layer and the port.
        assertEquals(setOf("sv:0->FakeOutput_of_sv_0:0", "sv:1->FakeOutput_of_sv_1:0"), edges(sinks) - edges(g))
        val back = RemoveDevNull(ReplaceWithIdentity(sinks).replace()).replace()
        // Replacing with identities and then removing the sinks restores the original edge set.
        assertEquals(edges(g), edges(back))
        // The cast is now an Identity that records Cast as its previous op.
        assertEquals(listOf("Identity", "Cast"), back.layer("cs").let { listOf(it.op, ExtendedProperties.previousOp(it)) })

        val q = QtypePerTensor(8, MinMaxOpenEnded(0f, 6f))
        val (a, b) = listOf("a", "b").map { UniLayerRelu(it, 6f, listOf(shapeOf(2, 3)), listOf(q)) }
        // F's inner graph is a then b. Its one input goes to a:0, its output port 0 comes from a:0
        // and its port 1 from b:0.
        val fused = UniLayerFused("F", InsertedGraph(listOf(a, b), listOf(NnEdge(a, 0, b, 0)), listOf(EdgeEndpoint(a, 0)),
            listOf(EdgeStartpoint(a, 0), EdgeStartpoint(b, 0))), emptyMap())
        val (o1, o2, o3) = (1..3).map { UniLayerOutput("o$it", it) }
        val expanded = ExpandFused(NnGraph(gid, listOf(input, fused, o1, o2, o3),
            listOf(NnEdge(input, 0, fused, 0), NnEdge(fused, 0, o1, 0), NnEdge(fused, 0, o2, 0), NnEdge(fused, 1, o3, 0)), nnSpecifics)).replace()
        // The readers of F's port 0 now read a, and the reader of port 1 reads b.
        assertEquals(setOf("in:0->a:0", "a:0->b:0", "a:0->o1:0", "a:0->o2:0", "b:0->o3:0"), edges(expanded))
        // Inner layers record F as the fused layer they came from.
        assertEquals("F", ExtendedProperties.theFusedOrigin(expanded.layer("b")))
    }
}
