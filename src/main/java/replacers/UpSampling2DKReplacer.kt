/*
 * Replaces graph nodes one for one: a 2-D up-sampling layer becomes a resize layer with bilinear
 * interpolation, and any other layer is returned unchanged.
 */
package replacers

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph

import kgraph.replacer.SimpleReplacerOneToOne

import uni.model.model.uni.layer.ResizeMethod
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerResize
import uni.model.model.uni.layer.UniLayerUpSampling2D

class UpSampling2DKReplacer(graph: NnGraph) : SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {

    override fun matchNode(node: UniLayer): UniLayer {
        if (node is UniLayerUpSampling2D) {
            return generateReplacement(node)
        }
        return node
    }

    private fun generateReplacement(node: UniLayerUpSampling2D): UniLayerResize {
        return with(node) {
            // Name, height, width, data format, output shapes and types, history and extended
            // attributes carry across; only the resize method is chosen here.
            UniLayerResize(name, height, width, ResizeMethod.BILINEAR, dataFormat, outShapes, outDtypes, history, extendedAttr)
        }
    }
}
