/*
 * Wraps a squeeze layer so that its squeeze dimensions can be read as generic axes.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerSqueeze

class SqueezeDecorator(l: UniLayerSqueeze) : BranoBexDecorator<UniLayerSqueeze>(l), AxesLayer {
    override val axes: List<Int> get() = branoBex.squeezeDims
}
