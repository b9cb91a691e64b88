/*
 * Exposes convolution kernel, stride and padding as Window and Padding values.
 */
package layers

import uni.model.model.uni.layer.UniLayerConv2D

val UniLayerConv2D.window get() = Window(kW, kH, sH, sW)
val UniLayerConv2D.padding get() = Padding(pHBefore, pHAfter, pWBefore, pWAfter)
