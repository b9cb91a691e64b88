/*
 * Handles const layers: the output shape comes from the layer instance's own calcOutShape, and a
 * MetaField keyed "dtype" holds a Dtype against a UniLayer.
 */
package branoBex

import uni.model.model.MetaField
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst

data object ConstHandler : BranoBexHandlerBase<UniLayerConst> {

    override fun calculateOutShape(layer: UniLayerConst, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return layer.calcOutShape(inputShapes)
    }

    val outDtypeProperty = MetaField<Dtype,UniLayer>("dtype")
}
