/*
 * Exposes max-pool kernel, stride and padding as Window and Padding values.
 */
package layers

import uni.model.model.uni.layer.UniLayerMaxPool

val UniLayerMaxPool.window get() = Window(kW, kH, sH, sW)
val UniLayerMaxPool.padding get() = Padding(pHBefore, pHAfter, pWBefore, pWAfter)
