/*
 * Exposes the wrapped argmax layer's axis so AxisLayer can resolve negative values.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerArgMax

class ArgMaxDecorator(l: UniLayerArgMax) : BranoBexDecorator<UniLayerArgMax>(l), AxisLayer {
    override val axis: Int get() = branoBex.axis
}
