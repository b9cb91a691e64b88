/*
 * Exposes transposed-convolution kernel, stride and padding as Window and Padding values.
 */
package layers

import uni.model.model.uni.layer.UniLayerConv2DTranspose

val UniLayerConv2DTranspose.window get() = Window(kW, kH, sH, sW)
val UniLayerConv2DTranspose.padding get() = Padding(pHBefore, pHAfter, pWBefore, pWAfter)
