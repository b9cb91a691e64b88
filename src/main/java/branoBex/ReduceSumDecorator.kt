/*
 * Exposes a reduce-sum layer's axes via AxesLayer, read again on each access.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerReduceSum

class ReduceSumDecorator(l: UniLayerReduceSum) : BranoBexDecorator<UniLayerReduceSum>(l), AxesLayer {
    override val axes: List<Int> get() = branoBex.axes
}
