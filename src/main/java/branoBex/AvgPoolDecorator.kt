/*
 * Presents an average-pooling layer's kernel, stride, padding and data format as a windowed-layer
 * Cfg2d.
 */
package branoBex

import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerAvgPool

class AvgPoolDecorator(l: UniLayerAvgPool) : BranoBexDecorator<UniLayerAvgPool>(l), WindowedLayer, HasDataFormat {
    /**
     * Built anew on every access from the layer's current fields.
     */
    override val cfg2d get() = Cfg2d(branoBex.kH, branoBex.kW, branoBex.sH, branoBex.sW, branoBex.pWBefore, branoBex.pWAfter, branoBex.pHBefore, branoBex.pHAfter)
    override val dataFormat: DataFormat get() = branoBex.dataFormat

}
