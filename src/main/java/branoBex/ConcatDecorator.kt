/*
 * Exposes the wrapped concat layer's axis through the AxisLayer interface.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerConcat

class ConcatDecorator(l:UniLayerConcat):BranoBexDecorator<UniLayerConcat>(l),AxisLayer{
    override val axis: Int
        get() = branoBex.axis
}
