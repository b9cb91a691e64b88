/*
 * Exposes a wrapped 2D convolution layer's window settings and data format; each read of cfg2d
 * builds a fresh Cfg2d from the layer's kernel, stride, padding and dilation-rate values.
 */
package branoBex

import helpers.Cfg2d

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerConv2D

class Conv2DDecorator(l: UniLayerConv2D) : BranoBexDecorator<UniLayerConv2D>(l), WindowedLayer, HasDataFormat {
    override val cfg2d: Cfg2d
        get() {
            // The with block lets kH, sH, rate0 and the others be read straight from the wrapped
            // layer.
            return with(branoBex) {
                // Padding is passed width first (pWBefore, pWAfter), then height; Cfg2dTranspose
                // below takes height first.
                Cfg2d(
                    kH, kW,
                    sH, sW,
                    pWBefore, pWAfter, pHBefore, pHAfter,
                    rate0, rate1
                )
            }
        }

    override val dataFormat: DataFormat
        get() {
            return branoBex.dataFormat
        }
}
