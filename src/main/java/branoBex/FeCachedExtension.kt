package branoBex

import uni.model.model.AbstractCachedExtension
import uni.model.model.uni.layer.UniLayer

abstract class FeCachedExtension<T>(name: String):
    AbstractCachedExtension<T, UniLayer, BranoBexExtra>(name) {
    override fun createExtra(layer: UniLayer): BranoBexExtra {
        // The layer's own handler builds the extra, so each layer type gets its own BranoBexExtra
        // subclass.
        return BranoBexHandlerBase.handler(layer).createExtra()
    }
}
