package branoBex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.model.uni.layer.*
import uni_extensions.logging.ConvUnexpected

class ShapeRulesTest {
    private fun s(vararg e: Int) = shapeOf(e.toList())
    private fun calc(l: UniLayer, vararg ins: Shape) = OutShapesCalculation.calc(l, ins.toList(), true)
    private fun fails(text: String, block: () -> Unit) =
        assertTrue(text in assertFailsWith<ConvUnexpected> { block() }.message!!, text)

    /** The model holds one layer of each op the handlers map; each layer's outShapes were worked out by hand. */
    @Test
    fun `every layer of a model file gets the out shapes worked out by hand`() {
        val graph = GraphDefToUniModelConverter.convert(javaClass.getResource("/branoBex/shapes.um.pb")!!.path).uniGraphs.single()
        assertEquals(BranoBexHandlerBase.map.keys - "Fused", graph.layerNode.map { it.op }.toSet())
        for (l in graph.layerNode) {
            val ins = graph.uniEdges.filter { it.to === l }.sortedBy { it.toIndex }.map { it.from.outShapes[it.fromIndex] }
            assertEquals(l.outShapes, OutShapesCalculation.calc(l, ins, true), l.name)
        }
        fails("non coherent shape ranks") { calc(UniLayerConcat("cat", 0), s(2, 3), s(2, 3, 4)) }
    }
}
