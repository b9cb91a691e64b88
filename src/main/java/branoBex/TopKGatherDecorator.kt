/*
 * Wraps a top-k gather layer so its axis is readable through AxisLayer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerTopKGather

class TopKGatherDecorator(l: UniLayerTopKGather) : BranoBexDecorator<UniLayerTopKGather>(l), AxisLayer {
    override val axis: Int get() = branoBex.axis
}
