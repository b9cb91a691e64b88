/*
 * Handler for identity layers: the shape follows the layer's own rule, and the layer is flagged as
 * keeping values and types.
 */
package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerIdentity

object IdentityHandler : BranoBexHandlerBase<UniLayerIdentity> {

    override fun calculateOutShape(layer: UniLayerIdentity, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerIdentity.calcOutShape(inputShapes)

    override val isKeepingValuesAndTypes = true
}
