/*
 * Wraps a stack layer so that its stack axis is exposed through AxisLayer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerStack

class StackDecorator(l: UniLayerStack) : BranoBexDecorator<UniLayerStack>(l), AxisLayer {
    override val axis: Int get() = branoBex.axis
}
