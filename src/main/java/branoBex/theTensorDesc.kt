/*
 * Cached extension named "layout" that reads and writes the nullable input tensor descriptors held
 * on BranoBexExtra.
 */
package branoBex

import uni.model.model.uni.layer.TensorDesc

object theTensorDesc : FeCachedExtension<List<TensorDesc>?>("layout") {
    override fun get(extra: BranoBexExtra): List<TensorDesc>? {
        return extra.inTensorDescs
    }

    override fun set(extra: BranoBexExtra, t: List<TensorDesc>?) {
        extra.inTensorDescs = t
    }
}
