/*
 * Gives a transposed 2D convolution the same cfg2d and dataFormat interface as a plain
 * convolution.
 */
package branoBex

import helpers.Cfg2d
import helpers.Cfg2dTranspose

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.UniLayerConv2DTranspose

class Conv2DTransposeDecorator(l: UniLayerConv2DTranspose) :
    BranoBexDecorator<UniLayerConv2DTranspose>(l),
    WindowedLayer, HasDataFormat {
    /**
     * Recomputed on every access, so it always mirrors the layer's current fields; unlike
     * Conv2DDecorator, no rate values are passed.
     */
    private val cfgTranspose: Cfg2dTranspose
        get() {
            return with(branoBex) {
                // Arguments go height padding first (pHBefore, pHAfter, pWBefore, pWAfter), the
                // reverse of Cfg2d's order in Conv2DDecorator.
                Cfg2dTranspose(
                    kH,
                    kW,
                    sH,
                    sW,
                    pHBefore,
                    pHAfter,
                    pWBefore,
                    pWAfter,
                )
            }
        }

    /**
     * Converts the transpose settings through toCfg2d, so WindowedLayer users see an ordinary
     * Cfg2d and need no transpose-specific handling.
     */
    override val cfg2d: Cfg2d
        get() {
            return cfgTranspose.toCfg2d()
        }

    override val dataFormat: DataFormat
        get() {
            return branoBex.dataFormat
        }
}
