/*
 * Undoes ReplaceWithIdentity by rebuilding an identity layer as the cast or transform layer named
 * in its previous-op attribute. The name, shapes, dtypes and history are carried over, and the
 * bookkeeping attributes are stripped.
 */
package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Insert
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerCast
import uni.model.model.uni.layer.UniLayerIdentity
import uni_extensions.ExtendedProperties
import uni_extensions.layers.UniLayerTransform
import uni_extensions.without

/**
 * Identity layers that were made from cast or transform layers
 * are turned back into cast/transform layers here.
 */
class ReplaceIdentityWithOriginal(origGraph: NnGraph) : NnReplacer(origGraph) {
    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        if (node is UniLayerIdentity) {
            // The previous-op marker is dropped so the restored layer does not keep it.
            val attrs = node.extendedAttr.without(ExtendedProperties.thePreviousOp)
            // The op names are compared in lowercase. A missing or unrecognised previous op
            // returns null, which leaves the identity layer as it is.
            val newNode = when (ExtendedProperties.previousOp(node)?.lowercase()) {
                UniLayerCast.op.lowercase() -> UniLayerCast(node.name, node.outShapes, node.outDtypes, node.history, attrs)
                UniLayerTransform.op.lowercase() -> {
                    // For a transform, the in and out serialization info is read from the
                    // attributes and passed to the constructor. The next lines then remove those
                    // entries from the attributes.
                    val inS = ExtendedProperties.theInSerializationInfo.of(node)
                    val outS = ExtendedProperties.theOutSerializationInfo.of(node)
                    val extendedAttr = attrs.without(ExtendedProperties.theInSerializationInfo).without(ExtendedProperties.theOutSerializationInfo)
                    UniLayerTransform(node.name, inS, outS, node.outShapes, node.outDtypes, node.history, extendedAttr)
                }
                else -> return null
            }
            // The identity node is swapped one-for-one with the rebuilt layer.
            return makeSingletonInsert(node, newNode)
        }
        return null
    }
}
