/*
 * Wraps an unstack layer so its axis is readable through AxisLayer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerUnstack

class UnstackDecorator(l: UniLayerUnstack) : BranoBexDecorator<UniLayerUnstack>(l), AxisLayer {
    override val axis get() = branoBex.axis
}
