/*
 * Exposes a SplitV layer's splitDim as its axis through AxisLayer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerSplitV

class SplitVDecorator(l: UniLayerSplitV) : BranoBexDecorator<UniLayerSplitV>(l), AxisLayer {
    override val axis: Int get() = branoBex.splitDim
}
