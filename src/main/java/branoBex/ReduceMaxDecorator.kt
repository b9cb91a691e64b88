/*
 * Exposes a reduce-max layer's axes via AxesLayer, read again from the layer on each access.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerReduceMax

class ReduceMaxDecorator(l: UniLayerReduceMax) : BranoBexDecorator<UniLayerReduceMax>(l), AxesLayer {
    override val axes: List<Int> get() = branoBex.axes
}
