/*
 * Holds a layer's input tensor descriptions and output shapes, both nullable and starting empty.
 * Equality and hash use only outShapes, so extras differing just in inTensorDescs compare equal;
 * toString prints both.
 */
package branoBex

import uni.model.model.Property
import uni.model.model.uni.layer.ILayerExtra
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayer

open class BranoBexExtra: ILayerExtra {
    override fun toAttr(): Map<String, Any> = mapOf()
    override fun equals(other: Any?): Boolean {
        if (other !is BranoBexExtra) return false
        return other.outShapes == outShapes
    }

    override fun hashCode(): Int {
        return outShapes?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "$outShapes $inTensorDescs"
    }

    var inTensorDescs: List<TensorDesc>? = emptyList()
    var outShapes: List<Shape>? = emptyList()

    open fun loadFromAttrs(layer: UniLayer): Set<Property<*, *>> {
        val loaded = mutableSetOf<Property<*, *>>()

        return loaded
    }

    /**
     * Adds key to loaded only when the layer yields a non-null value; otherwise returns null and
     * leaves loaded untouched.
     */
    private fun <T:Any> loadAttr(layer: UniLayer, key: Property<T, UniLayer?>, loaded: MutableSet<Property<*, *>>): T? {
        val thisLoad = key.valueFrom(layer) ?: return null
        loaded.add(key)
        return thisLoad
    }
}
