/*
 * Decorator that exposes a group-norm layer's group count through NormLayerWithGroups.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerGroupNorm

class GroupNormDecorator(l: UniLayerGroupNorm) : BranoBexDecorator<UniLayerGroupNorm>(l), NormLayerWithGroups {
    override val numGroups: Int
        get() = branoBex.numGroups
}
