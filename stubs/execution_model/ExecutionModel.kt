// Stand-in for the outside execution-model library: tensor ids and the scratch tensor of a layer.
package execution_model

import uni.model.model.uni.layer.TensorDesc
import uni_extensions.common.signedPerTensor
import utils.LayerUtils

/** Output [index] of the layer named [tag]. */
data class TensorId(val tag: String, val index: Int)

/** A layer that needs working memory writes it to a scratch tensor. */
object ScratchHandler {
    fun scratchNamer(layerName: String) = "${layerName}_scratch"

    /** The scratch tensor's shape and type when the layer gives none: 8-bit, signed. */
    val defaultScratchTensorDesc = TensorDesc(LayerUtils.defaultScratchShape, signedPerTensor(8, 1f))
}
