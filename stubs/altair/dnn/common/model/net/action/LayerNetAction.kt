// Stand-in for the outside altair network-model library: a rewrite or check of a layer net.
package altair.dnn.common.model.net.action

import altair.dnn.common.model.net.LayerNet

interface LayerNetAction {
    fun execute(net: LayerNet): LayerNet
}

/** Passes the net on. */
open class PassOnAction : LayerNetAction {
    override fun execute(net: LayerNet) = net
}

/** A plain stand-in: the tree checks shapes on its own graph (replacers.ValidateShapesSameAsScala). */
class ShapesValidator : PassOnAction()
