/*
 * Wraps a 2D upsampling layer so its data format is readable through HasDataFormat, read from the
 * layer on each access.
 */
package branoBex

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerUpSampling2D

class UpSampling2DDecorator(l: UniLayerUpSampling2D) :
    BranoBexDecorator<UniLayerUpSampling2D>(l), HasDataFormat {
    override val dataFormat: DataFormat
        get() = branoBex.dataFormat
}
