/*
 * Exposes average-pool kernel, stride and padding as Window and Padding values.
 */
package layers

import uni.model.model.uni.layer.UniLayerAvgPool

val UniLayerAvgPool.window get() = Window(kW, kH, sH, sW)
val UniLayerAvgPool.padding get() = Padding(pHBefore, pHAfter, pWBefore, pWAfter)
