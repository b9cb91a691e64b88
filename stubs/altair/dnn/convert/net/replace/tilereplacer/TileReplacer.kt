// Stand-in for the outside altair tiling rewrite of the layer net: a plain stand-in that passes the net on.
package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.net.action.PassOnAction
import conversion.TilingConfig

class TileReplacer(@Suppress("UNUSED_PARAMETER") tiling: TilingConfig) : PassOnAction()
