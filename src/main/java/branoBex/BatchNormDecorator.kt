/*
 * Exposes the batch-norm layer's axis, which AxisLayer resolves against the output rank.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerBatchNorm

class BatchNormDecorator(l: UniLayerBatchNorm) : BranoBexDecorator<UniLayerBatchNorm>(l), AxisLayer {
    override val axis: Int get() = branoBex.axis
}
