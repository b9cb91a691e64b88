// Stand-in for the outside altair quantisation rewrites of the layer net: plain stand-ins that pass
// the net on (the tree's own graph passes propagate and check the quantisation).
package altair.dnn.convert.net.replace.quantization

import altair.dnn.common.model.net.action.PassOnAction
import conversion.LayerReplacersCfg

class ConstsQuantization : PassOnAction()
class SplitConstsWithMultipleQuantRules : PassOnAction()
class QuantizationValidator(@Suppress("UNUSED_PARAMETER") cfg: LayerReplacersCfg) : PassOnAction()
