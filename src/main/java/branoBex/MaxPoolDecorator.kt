/*
 * Adapts a max-pool layer to the windowed and data-format interfaces by reading the wrapped
 * layer's fields.
 */
package branoBex

import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerMaxPool

class MaxPoolDecorator(l: UniLayerMaxPool) : BranoBexDecorator<UniLayerMaxPool>(l), WindowedLayer, HasDataFormat {
    /**
     * Rebuilt on each read; width padding comes before height padding in the argument order.
     */
    override val cfg2d: Cfg2d
        get() = Cfg2d(
            branoBex.kH, branoBex.kW,
            branoBex.sH, branoBex.sW,
            branoBex.pWBefore, branoBex.pWAfter,
            branoBex.pHBefore, branoBex.pHAfter
        )
    override val dataFormat: DataFormat
        get() = branoBex.dataFormat
}
