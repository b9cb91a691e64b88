/*
 * Handler for fully connected layers: output shapes come from calcOutShape with the layer's weight
 * layout, and the helpers turn a two-axis filter layout into a transpose flag and back.
 */
package branoBex

import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.Semantic
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayerFullyConnected

data object FullyConnectedHandler : BranoBexHandlerBase<UniLayerFullyConnected> {
    override fun calculateOutShape(layer: UniLayerFullyConnected, inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerFullyConnected.calcOutShape(
            inputShapes,
            layer.name,
            layer.weightLayout,
            batchRemoved
        )

    val expectedFilterLayout = Layout(arrayOf(Semantic.CI, Semantic.CO))
    val trFilterLayout = Layout(arrayOf(Semantic.CO, Semantic.CI))
    /**
     * Fails unless the layout has exactly two axes; only CO,CI counts as transposed.
     */
    fun isTransposeW(layout: Layout): Boolean {
        (layout.semantics.size shouldEqual 2).orFail {
            "expected fully connected filter semantics to be of length 2, instead got: $layout"
        }
        return layout == trFilterLayout
    }

    fun transposeToLayout(tr: Boolean): Layout {
        return if (tr) trFilterLayout else expectedFilterLayout
    }
}
