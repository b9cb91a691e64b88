/*
 * Replaces every layer whose op is neg, in any letter case, with a zero constant and a Sub that
 * computes zero minus the input. Only the neg node itself is swapped out, and every other layer
 * gets null.
 */
package replacers

import graph.NnEdge
import graph.NnGraph

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.SubGraph

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerSub
import uni.model.model.uni.layer.shapeOf

class NegToSub(origGraph: NnGraph) : NnReplacer(origGraph) {
    /* Convert negation to subtraction from a zero constant. */
    val namer = GraphNameProvider(origGraph)

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        when (node.op.lowercase()) {
            "neg" -> {
                // A neg without exactly one input fails this require with an
                // IllegalArgumentException.
                require(graph.inEdges(node).size == 1)
                val inEdge = graph.inEdges(node).first()
                val sourceForNeg : UniLayer = inEdge.from
                // The zero has the input's rank with every dimension set to 1, so an input of [2,
                // 3, 4] gives [1, 1, 1]. It also takes the input's dtype and the source layer's
                // attributes.
                val zeroShape = shapeOf(sourceForNeg.outShapes[inEdge.fromIndex].map { 1 })
                val zeroDtype = sourceForNeg.outDtypes[inEdge.fromIndex]
                val zero_attrs = sourceForNeg.extendedAttr

                val zeroLayer = UniLayerConst.createFromFloatData(namer.nameFor(node.name + "_zero"),
                        listOf(0f), zeroDtype, listOf(zeroShape), extendedAttr = zero_attrs)
                val sub_attrs = node.extendedAttr
                val sub = UniLayerSub(namer.nameFor(node.name + "_sub_zero"), node.outShapes, node.outDtypes, extendedAttr = sub_attrs)

                // The constant feeds Sub port 0 and the neg's old input enters at port 1, so the
                // result is 0 - x. Sub's output 0 then takes the place of the neg's output.
                val toReplace = kgraph.replacer.InsertedGraph(
                        listOf(zeroLayer, sub),
                        listOf(NnEdge(zeroLayer, 0, sub, 0)),
                        listOf(EdgeEndpoint(sub, 1)),
                        listOf(EdgeStartpoint(sub,0))
                )
                return Insert(SubGraph.singleton(node, graph),toReplace)
            }
            else -> return null
        }
    }
}
