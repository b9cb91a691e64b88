/*
 * Exposes a resize layer's data format through HasDataFormat, read again from the layer on each
 * access.
 */
package branoBex

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerResize

class ResizeDecorator(l: UniLayerResize) : BranoBexDecorator<UniLayerResize>(l), HasDataFormat {
    override val dataFormat: DataFormat get() = branoBex.dataFormat
}
