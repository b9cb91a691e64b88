/*
 * Wraps a placeholder layer so its data format is reachable through HasDataFormat.
 */
package branoBex

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerPlaceholder

class PlaceholderDecorator(l: UniLayerPlaceholder) : BranoBexDecorator<UniLayerPlaceholder>(l), HasDataFormat {
    override val dataFormat: DataFormat get() = branoBex.dataFormat
}
