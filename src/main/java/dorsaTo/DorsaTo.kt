/*
 * Holds a model's NnGraphs plus metadata. It is built either from a UniModel, whose graphs are
 * converted one by one and sorted by graph id ordinal, or from a single graph with empty metadata.
 * Equality and hash use only the graph list, so instances with equal graphs but different metadata
 * compare equal.
 */
package dorsaTo

import graph.NnGraph
import uni.model.model.UniModel
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class DorsaTo internal constructor(
    @JvmField val nnGraphs: List<NnGraph>,
    val metadata: Map<String, String>,
) {
    constructor(uniModel: UniModel) :
            this(getNnGraphs(uniModel), uniModel.metadata)

    constructor(graph: NnGraph): this(listOf(graph), mapOf())

    override fun equals(other: Any?): Boolean {
        return this === other || (other is DorsaTo && nnGraphs == other.nnGraphs)
    }

    override fun hashCode(): Int {
        return nnGraphs.hashCode()
    }

    companion object {
        private fun getNnGraphs(uniModel: UniModel): List<NnGraph> {
            val spec = nnSpecifics
                .without("outputsConnection") // outputsConnection is ignored for Uni models
           return uniModel.uniGraphs
                .map { NnUtils.fromUniGraph(it, spec, uniModel.metadata) }
                .sortedBy { it.gid.ordinal }
        }

        @JvmStatic
        fun fromUniModel(uniModel: UniModel): DorsaTo = DorsaTo(uniModel)
    }
}
