package replacers

import dorsaTo.nnSpecifics
import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import uni.model.model.accuracy.Dfloat
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerNeg
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.shapeOf

class ReplacersTest {
    private val gid = NnGraphId("g", "0", 0, emptyMap())
    private val input = UniLayerPlaceholder("in", DataFormat.HWC, 0, PlaceholderDtype.INT8, listOf(shapeOf(2, 3)), listOf(Dfloat))
    private fun edges(g: NnGraph) = g.edges.map { "${it.from.name}:${it.fromIndex}->${it.to.name}:${it.toIndex}" }.toSet()

    @Test
    fun `a replacer's insert takes over the ports of what it replaces`() {
        val neg = UniLayerNeg("neg", listOf(shapeOf(2, 3)), listOf(Dfloat))
        val (o1, o2) = listOf(UniLayerOutput("o1", 0), UniLayerOutput("o2", 1))
        val g = NnGraph(gid, listOf(input, neg, o1, o2), listOf(NnEdge(input, 0, neg, 0), NnEdge(neg, 0, o1, 0), NnEdge(neg, 0, o2, 0)), nnSpecifics)

        val r = NegToSub(g).replace()
        assertEquals(listOf("in", "neg_zero", "neg_sub_zero", "o1", "o2"), r.nodes.map { it.name })
        assertEquals(setOf("in:0->neg_sub_zero:1", "neg_zero:0->neg_sub_zero:0", "neg_sub_zero:0->o1:0", "neg_sub_zero:0->o2:0"), edges(r))
        assertEquals(listOf(shapeOf(1, 1)), (r.nodes[1] as UniLayerConst).outShapes)
        assertEquals(gid, r.gid)
        assertEquals("", r.problems.toString())
    }

    @Test
    fun `unused layers go back to the last used one, and a graph left empty is reported`() {
        val (relu, a, b) = listOf(UniLayerRelu("relu", 6f), UniLayerRelu("a", 6f), UniLayerRelu("b", 6f))
        val out = UniLayerOutput("out", 0)
        val g = NnGraph(gid, listOf(input, relu, a, b, out),
            listOf(NnEdge(input, 0, relu, 0), NnEdge(relu, 0, out, 0), NnEdge(input, 0, a, 0), NnEdge(a, 0, b, 0)), nnSpecifics)
        val r = RemoveRedundantLayers(g).replace()
        assertEquals(listOf("in", "relu", "out"), r.nodes.map { it.name })
        assertEquals(setOf("in:0->relu:0", "relu:0->out:0"), edges(r))
        assertSame(r, RemoveRedundantLayers(r).replace())

        val empty = RemoveRedundantLayers(NnGraph(gid, listOf(input, relu), listOf(NnEdge(input, 0, relu, 0)), nnSpecifics)).replace()
        assertEquals("The graph has no nodes", empty.problems.toString())
    }
}
