package branoBex

import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerBroadcast

data object BroadcastHandler : BranoBexHandlerBase<UniLayerBroadcast> {

    override fun calculateOutShape(layer: UniLayerBroadcast, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {

        // The target shape comes from the layer itself, so the output may match no input shape.
        return UniLayerBroadcast.calcOutShape(inputShapes, layer.shape)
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
    /**
     * Unlike Clip, this also claims values and types pass through unchanged.
     */
    override val isKeepingValuesAndTypes: Boolean
        get() = true
}
