/*
 * Builds small graphs from edge strings and JSON layer helpers and checks that FuseLayersReplacer
 * folds a conv with its relu, or with a residual add, into one "Fused" layer per group. It checks
 * the rewired edges, the per-sub-layer attributes and what KNetAdvisor reports for those groups.
 * ExpandFused must then give back the original edges. A second test checks the advisor's
 * per-tensor memory sizes and its per-layer q-type bits on a split graph.
 */
package jalvoNo

import dsp.FusionAdvisor
import dsp.KNetAdvisor
import graph.subLayers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import replacers.ExpandFused
import replacers.const
import replacers.conv
import replacers.edges
import replacers.l
import replacers.layer
import replacers.load
import replacers.out
import replacers.placeholder
import replacers.qt
import uni_extensions.ExtendedProperties

class FusionAndAdvisorTest {
    /**
     * A JSON fragment appended to a Relu layer's attributes, giving a clipping value of 6.
     */
    private val clip = ""","clippingValue":6"""

    @Test
    fun `a conv with its relu, and a conv with the add of a residual, fuse into one layer each and expand back`() {
        // In the edge string "a>b:1" feeds input 1 of b, and "a:1>b" reads output 1 of a. Here r1
        // feeds both c2 and the second input of ad, so ad adds c2 to a residual.
        val g = load("in>c1 w1>c1:1 b1>c1:2 c1>r1 r1>c2 w2>c2:1 b2>c2:2 c2>ad r1>ad:1 ad>out", placeholder("[8,8,3]"),
            const("w1", "[1,1,3,3]"), const("b1", "[3]"), conv("c1", "[8,8,3]"), l("Relu", "r1", "[8,8,3]", clip),
            const("w2", "[1,1,3,3]"), const("b2", "[3]"), conv("c2", "[8,8,3]"), l("Add", "ad", "[8,8,3]"), out())
        val fused = FuseLayersReplacer(g).replace()
        assertEquals(listOf("in", "w1", "b1", "(F)c1", "w2", "b2", "(F)c2", "out"), fused.nodes.map { it.name })
        // The fused layer keeps the op name "Fused" and lists its members in graph order: c1 and
        // r1 in (F)c1, then c2 and ad in (F)c2.
        assertEquals(listOf("Fused", "c1", "r1", "c2", "ad"), listOf(fused.layer("(F)c1").op) + listOf("(F)c1", "(F)c2").flatMap { n -> fused.layer(n).subLayers().map { it.name } })
        // r1's result now leaves (F)c1 as output 1 and enters (F)c2 at input 3, after that group's
        // ifmap, weight and bias inputs 0 to 2.
        assertEquals(setOf("in:0->(F)c1:0", "w1:0->(F)c1:1", "b1:0->(F)c1:2", "(F)c1:0->(F)c2:0", "w2:0->(F)c2:1", "b2:0->(F)c2:2",
            "(F)c1:1->(F)c2:3", "(F)c2:0->out:0"), edges(fused))
        // Attributes of the members are kept on the fused layer under keys prefixed by the
        // member's name, next to a breadcrumbs entry.
        assertTrue(fused.layer("(F)c1").extendedAttr.keys.containsAll(listOf("c1/inXtypes", "r1/inXtypes", "breadcrumbs")))

        // The advisor sees a fused layer's outputs under its own name and under the layer inside.
        assertTrue(KNetAdvisor(fused).memInfos().keys.map { "${it.tag}:${it.index}" }.containsAll(listOf("(F)c1:0", "(F)c1:1", "r1:0", "(F)c2:0", "ad:0")))

        val back = ExpandFused(fused).replace()
        // Expansion must restore exactly the original edge set. Each restored layer names its
        // group through the fusedOrigin property.
        assertEquals(edges(g), edges(back))
        assertEquals("(F)c2", ExtendedProperties.theFusedOrigin(back.layer("ad")))

        // Two convs into one add: the add joins the first conv's group only.
        val twoConvs = load("in>c1 w1>c1:1 b1>c1:2 c1>ad in>c2 w2>c2:1 b2>c2:2 c2>ad:1 ad>out", placeholder("[8,8,3]"),
            const("w1", "[1,1,3,3]"), const("b1", "[3]"), conv("c1", "[8,8,3]"), const("w2", "[1,1,3,3]"), const("b2", "[3]"), conv("c2", "[8,8,3]"),
            l("Add", "ad", "[8,8,3]"), out())
        // The match's text is the member names joined by commas, followed by the kind of fusion in
        // brackets.
        assertEquals(listOf("c1,ad(addResidual)"), FuseLayersReplacer(twoConvs).findPossibleFusionMatches().map { it.toString() })
        // A chain that does not start with a conv is refused, not cast.
        assertFalse(FusionAdvisor(listOf(g.layer("r1"), g.layer("ad")), g).checkAddResidual())
    }

    @Test
    fun `the DSP advisor gives each tensor its memory, also for a split whose first output has two readers`() {
        // The split's output 0 ([2,8,3]) is read by both a and b, and output 1 ([6,8,3]) by c.
        val g = load("in>sv sv>a sv>b sv:1>c a>oa b>ob c>oc", placeholder("[8,8,3]"),
            l("SplitV", "sv", "[2,8,3],[6,8,3]", ""","splitDim":0,"splitSizes":[2,6]""", "${qt(-4, 4)},${qt(-4, 4)}"),
            l("Relu", "a", "[2,8,3]", clip), l("Relu", "b", "[2,8,3]", clip), l("Relu", "c", "[6,8,3]", clip, qt(0, 6, 16)), out("oa"), out("ob"), out("oc"))
        val advisor = KNetAdvisor(g)
        val mem = advisor.memInfos().map { (t, m) -> "${t.tag}:${t.index}" to m.dynamicSize }.toMap()
        // At 8 bits one element takes one byte: in is 8*8*3 = 192 and sv:0 is 2*8*3 = 48. c is
        // quantised to 16 bits, so its output is 6*8*3*2 = 288. sv:0 appears once despite its two
        // readers.
        assertEquals(mapOf("in:0" to 192, "sv:0" to 48, "sv:1" to 144, "a:0" to 48, "b:0" to 48, "c:0" to 288), mem)
        // q-type advice per fln: the relu c reads 8 bits and writes 16.
        assertEquals(listOf(8, 16), advisor.qTypeInfos().getValue("c").let { it.inputs + it.outputs }.map { it.nbits })
    }
}
