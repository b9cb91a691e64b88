// Stand-in for the outside altair network-model library: a rewrite or check of a layer net.
package altair.dnn.common.model.net.action

import altair.dnn.common.model.net.LayerNet

interface LayerNetAction {
    fun execute(net: LayerNet): LayerNet
}

/** A plain stand-in: the tree checks shapes on its own graph (replacers.ValidateShapesSameAsScala). */
class ShapesValidator : LayerNetAction {
    override fun execute(net: LayerNet) = net
}
