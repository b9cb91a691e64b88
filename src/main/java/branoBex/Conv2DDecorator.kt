package branoBex

import helpers.Cfg2d

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerConv2D

class Conv2DDecorator(l: UniLayerConv2D) : BranoBexDecorator<UniLayerConv2D>(l), WindowedLayer, HasDataFormat {
    override val cfg2d: Cfg2d
        get() {
            return with(branoBex) {
                // Padding is passed width first (PWBefore, PWAfter), then height; Cfg2dTranspose
                // below takes height first.
                Cfg2d(
                    KH, KW,
                    SH, SW,
                    PWBefore, PWAfter, PHBefore, PHAfter,
                    rate0, rate1
                )
            }
        }

    override val dataFormat: DataFormat
        get() {
            return branoBex.dataFormat
        }
}
