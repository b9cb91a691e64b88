/*
 * Graph edge that carries a Dtype along with its endpoints; new_ rebuilds the edge between new
 * endpoints but keeps the same type, and toString appends that type.
 */
package replacers

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IndexedEdgeImpl
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.UniLayer

class TypedEdge
    (
    inLink: EdgeStartpoint<UniLayer>,
    outLink: EdgeEndpoint<UniLayer>,
    var type: Dtype
) : IndexedEdgeImpl<UniLayer, TypedEdge>(inLink, outLink) {
    override fun new_(from: EdgeStartpoint<UniLayer>, to: EdgeEndpoint<UniLayer>): TypedEdge = TypedEdge(from, to, type)
    override fun toString(): String {
        return "" + startpoint + "->" + endpoint + " type=$type"
    }
}
