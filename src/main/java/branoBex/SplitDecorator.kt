/*
 * Exposes a split layer's splitDim as the axis for AxisLayer users.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerSplit

class SplitDecorator(l: UniLayerSplit) : BranoBexDecorator<UniLayerSplit>(l), AxisLayer {
    override val axis: Int get() = branoBex.splitDim
}
