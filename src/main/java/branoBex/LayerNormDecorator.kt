/*
 * Decorator exposing a layer-norm layer's axis list as axes, with one fixed group.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerLayerNorm

class LayerNormDecorator(l: UniLayerLayerNorm) : BranoBexDecorator<UniLayerLayerNorm>(l), AxesLayer, NormLayerWithGroups {
    override val axes: List<Int>
        get() = branoBex.axis
    override val numGroups = 1
}
