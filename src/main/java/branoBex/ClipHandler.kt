package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerClip

data object ClipHandler : BranoBexHandlerBase<UniLayerClip> {
    /**
     * Output shape depends only on the inputs; clip settings never change it.
     */
    override fun calculateOutShape(layer: UniLayerClip, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerClip.calcOutShape(inputShapes)
    }


    /** This function should return true if inputs to this layer are forwarded to the output values.
     *
     */
    override val isForwardPropagatable: Boolean
        get() = true

    /** This function should return true if deduction of output values can lead to propagation of values to one or more
     *  inputs (opposite of forward propagation). Good example is a reshape layer.
     *
     */
    override val isBackPropagatable: Boolean
        get() = true
}
