/*
 * Replaces each cast or transform layer with an identity layer that keeps its name, shapes, dtypes
 * and history. The original op and a transform's extra parameters are stored in the attributes so
 * ReplaceIdentityWithOriginal can restore it.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Insert
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerIdentity
import uni_extensions.ExtendedProperties
import uni_extensions.layers.UniLayerTransform

class ReplaceWithIdentity(origGraph: NnGraph) : NnReplacer(origGraph) {
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        if (!(node.op.lowercase() == "cast" || node.op.lowercase() == "transform"))
            return null
        val specificsAttrs = if (node is UniLayerTransform) node.extraParams() else mapOf()
        // On a key clash the right-hand map wins, so the previous-op entry overrides any existing
        // one.
        val attrs = node.extendedAttr + specificsAttrs + ExtendedProperties.thePreviousOp.asAnyMap(node.op)
        val identity = UniLayerIdentity(node.name, node.outShapes, node.outDtypes, node.history, attrs)
        return makeSingletonInsert(node, identity)
    }
}
