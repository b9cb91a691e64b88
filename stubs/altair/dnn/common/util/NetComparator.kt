// Stand-in for the outside altair utility library: how two nets are compared, quietly or listing
// each difference.
package altair.dnn.common.util

import uni.model.converter.ModelCodec
import uni.model.model.UniGraph
import uni_extensions.logging.Logger

open class NetComparator private constructor(private val verbose: Boolean) {
    class QuietComparator : NetComparator(false)
    class VerboseComparator : NetComparator(true)

    /** Whether both graphs hold the same layers, as the model file writes them, in the same order, and the same edges. */
    fun same(a: UniGraph, b: UniGraph): Boolean {
        fun edges(g: UniGraph) = g.uniEdges.map { "${it.from.name}:${it.fromIndex}->${it.to.name}:${it.toIndex}" }.toSet()
        val diffs = listOfNotNull("${a.layerNode.size} layers against ${b.layerNode.size}".takeIf { a.layerNode.size != b.layerNode.size }) +
            a.layerNode.zip(b.layerNode).map { (x, y) -> ModelCodec.layerText(x) to ModelCodec.layerText(y) }.filter { (x, y) -> x != y }
                .map { (x, y) -> "layer $x differs from $y" } +
            listOfNotNull("edges ${edges(a)} against ${edges(b)}".takeIf { edges(a) != edges(b) })
        if (verbose) diffs.forEach { Logger.warn(it) }
        return diffs.isEmpty()
    }
}
