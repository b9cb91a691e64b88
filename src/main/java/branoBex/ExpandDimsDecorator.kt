/*
 * Presents an expand-dims layer as an AxisLayer, reading axis from the wrapped layer.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerExpandDims

class ExpandDimsDecorator(l: UniLayerExpandDims): BranoBexDecorator<UniLayerExpandDims>(l), AxisLayer {
    override val dims
        get() = super.dims
    override val axis get() = branoBex.axis
}
