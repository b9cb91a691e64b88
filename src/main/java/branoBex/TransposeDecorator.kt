/*
 * Wraps a transpose layer and exposes its axisSelect as the AxesLayer axes.
 */
package branoBex

import uni.model.model.uni.layer.UniLayerTranspose

class TransposeDecorator(l: UniLayerTranspose) : BranoBexDecorator<UniLayerTranspose>(l), AxesLayer {
    override val axes get() = branoBex.axisSelect
}
