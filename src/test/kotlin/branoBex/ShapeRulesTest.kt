/*
 * Tests of the output-shape rules of OutShapesCalculation and of the dtype rules of the
 * BranoBexHandlerBase handlers. Shape cases go through calc on shapes written with s(...). Most
 * refusals are checked by fails, which expects a ConvUnexpected whose message holds a given text.
 * Some rules throw IllegalArgumentException or SdspFailException instead. The first test also
 * checks that a model file covers the whole handler map.
 */
package branoBex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import sdsplogger.SdspFailException
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.model.accuracy.*
import uni.model.model.uni.layer.*
import uni.model.model.uni.layer.DataFormat.CHW
import uni.model.model.uni.layer.DataFormat.HWC
import uni.model.model.uni.layer.Semantic.*
import uni_extensions.common.QuantUtilsKotlin.signedInt32
import uni_extensions.common.QuantUtilsKotlin.signedPerTensor
import uni_extensions.logging.ConvUnexpected
import utils.Conv2dUtils

class ShapeRulesTest {
    private fun s(vararg e: Int) = shapeOf(e.toList())
    private fun calc(l: UniLayer, vararg ins: Shape) = OutShapesCalculation.calc(l, ins.toList(), true)
    /**
     * Passes only when the failure is a ConvUnexpected; any other exception type fails the test.
     */
    private fun fails(text: String, block: () -> Unit) =
        assertTrue(text in assertFailsWith<ConvUnexpected> { block() }.message!!, text)

    /** The model holds one layer of each op the handlers map; each layer's outShapes were worked out by hand. */
    @Test
    fun `every layer of a model file gets the out shapes worked out by hand`() {
        val graph = GraphDefToUniModelConverter.convert(javaClass.getResource("/branoBex/shapes.um.pb")!!.path).uniGraphs.single()
        // Every op of the handler map except Fused must occur in the model, and no other op may.
        assertEquals(BranoBexHandlerBase.map.keys - "Fused", graph.layerNode.map { it.op }.toSet())
        for (l in graph.layerNode) {
            // A layer's inputs are its incoming edges in port order, each taking the producer's
            // shape at the edge's output index.
            val ins = graph.uniEdges.filter { it.to === l }.sortedBy { it.toIndex }.map { it.from.outShapes[it.fromIndex] }
            assertEquals(l.outShapes, OutShapesCalculation.calc(l, ins, true), l.name)
        }
        // Concat inputs of ranks 2 and 3 are refused.
        fails("non coherent shape ranks") { calc(UniLayerConcat("cat", 0), s(2, 3), s(2, 3, 4)) }
    }

    @Test
    fun `windowed layers keep a batch axis, read CHW, dilate and check channels`() {
        val oihw = Layout(listOf(CO, CI, H, W))
        // A 3x3 kernel with stride sH on both axes and one dilation rate on both axes; the weights
        // are laid out O, I, H, W.
        fun conv(sH: Int, rate: Int, df: DataFormat = CHW) = UniLayerConv2D("c", 3, 3, 1, sH, sH, 0, 0, 0, 0, rate, rate, df, oihw)
        // A rank-4 input keeps its batch of 1: (9 - 3) / 2 + 1 = 4 on each spatial axis, with 8
        // output channels taken from the weights.
        assertEquals(listOf(s(1, 8, 4, 4)), calc(conv(2, 1), s(1, 4, 9, 9), s(8, 4, 3, 3), s(8)))
        // Rate 2 widens the kernel to 5, so 9 - 5 + 1 = 5, and a rank-3 input gives a rank-3
        // output.
        assertEquals(listOf(s(8, 5, 5)), calc(conv(1, 2), s(4, 9, 9), s(8, 4, 3, 3), s(8)))
        // A stride of 2 together with a rate of 2 is refused.
        assertFailsWith<IllegalArgumentException> { calc(conv(2, 2), s(4, 9, 9), s(8, 4, 3, 3), s(8)) }
        // Read as HWC, the input has 6 channels where the weights take 4.
        fails("input channels should be") { calc(conv(1, 1, HWC), s(9, 9, 6), s(8, 4, 3, 3), s(8)) }
        // A 2x2 pool with stride 2 halves H and W of an HWC input and keeps its 3 channels.
        assertEquals(listOf(s(1, 4, 4, 3)), calc(UniLayerMaxPool("p", 2, 2, 2, 2, 0, 0, 0, 0, HWC), s(1, 8, 8, 3)))
        // Dilated on one axis only, a conv takes no small-channel scratch.
        assertFalse(Conv2dUtils.conv2dHasScratch(3, 3, 1, 1, 2, 1, 1, 4, 4))
    }

    @Test
    fun `broadcast stretches ranks and checks the inputs before reading them`() {
        // Ranks align from the right, so [5, 1] acts as [1, 5, 1], and each size-1 axis takes the
        // other side's size.
        assertEquals(listOf(s(4, 5, 6)), calc(UniLayerAdd("a"), s(4, 1, 6), s(5, 1)))
        // The last axes, 3 and 5, neither match nor are 1.
        fails("not compatible") { calc(UniLayerMul("m"), s(4, 3), s(4, 5)) }
        fails("exactly 2 inputs") { calc(UniLayerSub("s"), s(4, 3)) }
        // Fully connected is given only two inputs.
        fails("expecting 3 inputs") { calc(UniLayerFullyConnected("fc", Layout(listOf(CI, CO))), s(6), s(6, 2)) }
    }

    @Test
    fun `reduces drop axes, and an axis or a split the input does not have is refused`() {
        // Axes 0 and -1 cover both axes of the rank-2 input, and with no axis kept the result is
        // [1].
        assertEquals(listOf(s(1)), calc(UniLayerReduceSum("r", listOf(0, -1), false), s(4, 6)))
        // Axis 3 is refused for a rank-3 input.
        fails("illegal axis") { calc(UniLayerArgMax("am", 3), s(4, 4, 6)) }
        fails("illegal numSplit") { calc(UniLayerSplit("sp", 1, 5), s(4, 4)) }
    }

    @Test
    fun `reshape, transpose and slices reject what does not fit`() {
        // 24 elements do not fill rows of 5.
        fails("product of input shape") { calc(UniLayerReshape("r", s(5, -1)), s(2, 3, 4)) }
        // An empty target shape on a one-element input gives [1].
        assertEquals(listOf(s(1)), calc(UniLayerReshape("r", EmptyShape), s(1, 1)))
        fails("duplicate values") { calc(UniLayerTranspose("t", listOf(0, 0, 1)), s(2, 3, 4)) }
        fails("not a legal permutation") { calc(UniLayerTranspose("t", listOf(0, 3, 1)), s(2, 3, 4)) }
        fun ss(b: Int, e: Int, st: Int, mask: Int) = UniLayerStrideSlice("ss", listOf(b), listOf(e), listOf(st), mask, mask, 0, 0, 0)
        // With mask 1 in both mask places, the reverse slice with step -1 covers all 5 elements.
        assertEquals(listOf(s(5)), calc(ss(0, 0, -1, 1), s(5)))
        fails("negative dims") { calc(ss(3, 3, 1, 0), s(5)) }
        // 2 + 4 = 6 exceeds the axis size of 5.
        fails("begin + size is bigger") { calc(UniLayerSlice("sl", listOf(2), listOf(4)), s(5)) }
        // A single pad pair is given for a rank-2 input.
        fails("pad list has illegal size") { calc(UniLayerPad("p", listOf(1 to 1), 0f), s(2, 2)) }
    }

    @Test
    fun `dtype rules answer from the handlers`() {
        fun h(l: UniLayer) = BranoBexHandlerBase.handler(l)
        fun q(min: Float, max: Float, n: Int = 8) = QtypePerTensor(n, MinMaxOpenEnded(min, max))
        val cat = UniLayerConcat("cat", 0)
        // Concat of [0, 2] and [-1, 1] at 8 bits forward-propagates to [-2, 2].
        assertEquals(q(-2f, 2f), h(cat).forwardPropagate(0, listOf(q(0f, 2f), q(-1f, 1f)), cat))
        // Inputs of 8 and 16 bits are refused.
        assertFailsWith<SdspFailException> { h(cat).forwardPropagate(0, listOf(q(0f, 2f), q(0f, 1f, 16)), cat) }
        // The Add handler refuses a Concat layer.
        assertFailsWith<SdspFailException> { h(UniLayerAdd("a")).forwardPropagate(0, listOf(q(0f, 1f), q(0f, 1f)), cat) }
        val sig = UniLayerSigmoid("s")
        // Back through Sigmoid, with input [-12, 12] and output [0, 1], the result is
        // signedPerTensor(8, 8f).
        assertEquals(signedPerTensor(8, 8f), h(sig).backPropagate(0, listOf(q(-12f, 12f)), q(0f, 1f), sig))
        // Float in and out stays float.
        assertEquals(Dfloat, h(sig).backPropagate(0, listOf(Dfloat), Dfloat, sig))
        val gelu = UniLayerGelu("g")
        val perAxis = QtypePerAxis(8, listOf(MinMaxOpenEnded(-4f, 4f), MinMaxOpenEnded(-16f, 16f)), 1)
        // Only the first axis changes, from [-4, 4] to [-8, 8]; the second keeps [-16, 16].
        assertEquals(perAxis.copy(minMaxes = listOf(MinMaxOpenEnded(-8f, 8f), MinMaxOpenEnded(-16f, 16f))), h(gelu).backPropagate(0, listOf(Dfloat), perAxis, gelu))
        val nms = UniLayerMultiClassNonMaxSuppression("n", 10)
        // Output 3 of the non-max suppression is a signed 32-bit integer, while output 5 is
        // refused.
        assertEquals(signedInt32, h(nms).forwardPropagate(3, listOf(q(0f, 1f), q(0f, 1f)), nms))
        assertFailsWith<SdspFailException> { h(nms).forwardPropagate(5, listOf(q(0f, 1f), q(0f, 1f)), nms) }
    }
}
