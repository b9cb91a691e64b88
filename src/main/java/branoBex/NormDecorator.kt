/*
 * Wraps a norm layer so its axes are reachable through AxesLayer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerNorm

class NormDecorator(l: UniLayerNorm) : BranoBexDecorator<UniLayerNorm>(l), AxesLayer {
    override val axes: List<Int> get() = branoBex.axes
}
