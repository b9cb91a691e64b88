/*
 * Singleton error message with code SC_LAYER_ERROR, requiring source layers to be Const or
 * PlaceHolder.
 */
package dorsaTo

import kgraph.KErrorMsg

object NotSupportedSourceLayerMsg: KErrorMsg("SC_LAYER_ERROR", "Source layers should be 'Const' or 'PlaceHolder'")
