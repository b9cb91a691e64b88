package branoBex

import uni.model.model.uni.layer.Shape
import uni_extensions.layers.UniLayerFused

object FusedLayerHandler : BranoBexHandlerBase<UniLayerFused> {
    /**
     * One shape per outgoing link, in linksAfter order; inputShapes and batchRemoved do not affect
     * it.
     */
    override fun calculateOutShape(layer: UniLayerFused, inputShapes: List<Shape>, batchRemoved: Boolean) =
        // Output shapes are taken from the nodes feeding the sub-graph's outgoing links
        layer.subGraph.linksAfter.map { it.node.outShapes[it.index] }
}
