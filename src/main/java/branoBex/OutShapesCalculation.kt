package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer

class OutShapesCalculation {
    companion object {
        /**
         * Looks up the handler for this layer and delegates shape calculation to it.
         */
        fun calc(layer: UniLayer, shapes: List<Shape>, batchRemoved: Boolean) =
            BranoBexHandlerBase.handler(layer).calculateOutShape(layer, shapes, batchRemoved)
    }
}
