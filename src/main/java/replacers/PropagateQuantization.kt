/*
 * Assigns dtypes to layer outputs by spreading types along graph edges. A TypedGraph reuses the
 * original nodes and gives each edge a mutable type, seeded from the out dtype of its source
 * layer. Three passes run in a fixed order: a forward pass over layers that keep values and types,
 * a backward pass, and then a forward pass over forward-propagatable layers. Each pass overwrites
 * only edges that are still typed Dfloat. Every original layer is then rebuilt from the types on
 * its outgoing edges.
 */
package replacers

import branoBex.BranoBexHandlerBase
import branoBex.dtypeToPlaceholderType
import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.ReplacerByMap
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.LayerBuilder
import uni.model.model.MetaField
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.theOutDtypes
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni_extensions.common.QuantUtilsKotlin
import uni_extensions.layers.getOutDType
import java.util.IdentityHashMap

class PropagateQuantization(origGraph: NnGraph) : ReplacerByMap<UniLayer, NnEdge, NnGraph, NnBuilder>(origGraph) {
    /**
     * Built at construction time; the passes change only the types on these edges.
     */
    private val graph = createTypedGraph(origGraph)

    override fun getNewNodesMap(): IdentityHashMap<UniLayer, UniLayer> {
        forwardPropagate(UniLayer::isKeepingValuesAndTypes)
        backPropagate()
        forwardPropagate(UniLayer::isForwardPropagatable)

        // The map is keyed by identity, and a layer whose out dtypes already match maps to itself.
        return origGraph.nodes.associateWithTo(IdentityHashMap<UniLayer, UniLayer>()) {
            it.setOutDtypesBy(graph.outEdges(it))
        }
    }

    private fun inTypes(layer: UniLayer) = graph.inEdges(layer).map { it.type }
    private fun outTypes(layer: UniLayer) = graph.outEdges(layer).map { it.type }

    private fun forwardPropagate(test: (UniLayer) -> Boolean) {
        for (layer in graph.nodes) {
            if (test(layer)) {
                // The types are lazy, so they are collected only when some output edge is still
                // Dfloat.
                val inTypes = lazy { inTypes(layer) }
                val outTypes = lazy { outTypes(layer) }

                graph.outEdges(layer).forEach {
                    if (it.type is Dfloat) {
                        it.type = layer.forwardPropagate(it.fromIndex, inTypes.value, outTypes.value)
                    }
                }
            }
        }
    }

    private fun backPropagate() {
        // Walks graph.nodes from last to first, so input types set here are seen when a layer that
        // comes earlier in the list is reached.
        for (layer in graph.nodes.reversed()) {
            val handler = BranoBexHandlerBase.handler(layer)
            if (handler.isBackPropagatable) {
                val inTypes = inTypes(layer)
                val outTypes = outTypes(layer)
                // All outgoing edges must carry one type; a layer with no outgoing edges also
                // fails, because distinct() then has size 0.
                orFail(outTypes.distinct().size shouldEqual 1) {
                    "layers with more than 1 output are not supported for forward propagation (${layer})"
                }

                // Computes one new type per input index from all current input types and the
                // single output type.
                val newInTypes = inTypes.indices.map { handler.backPropagate(it, inTypes, outTypes.first(), layer) }

                // zip pairs in-edges with new types by position, so in-edge order is taken as the
                // input index order.
                for ((old, dtype) in graph.inEdges(layer).zip(newInTypes)) {
                    if (old.type is Dfloat) {
                        old.type = dtype
                    }
                }
            }
        }
    }

    private fun createTypedGraph(origGraph: NnGraph): TypedGraph {
        // Each edge starts with the out dtype of the source port it leaves from.
        val edges = origGraph.edges.map { TypedEdge(it.startpoint, it.endpoint, it.from.getOutDType(it.fromIndex)) }
        return TypedGraph(origGraph.nodes, edges)
    }
}

/** Placeholder dtype of a placeholder layer. */
val thePlaceholderDType: MetaField<PlaceholderDtype, UniLayerPlaceholder> = MetaField("dtype")

/**
 * Set output types of this [UniLayer] based on what follows it.
 *
 * For a [UniLayerPlaceholder] also sets [PlaceholderDtype] to the matching value based on out types.
 *
 * @param[outEdges] edges leaving this layer.
 *
 * @return new copy of this layer with updated out types, if needed.
 */
internal fun UniLayer.setOutDtypesBy(outEdges: List<TypedEdge>): UniLayer {
    // Gives one (port, type) pair per port once duplicates from fan-out edges are removed; for
    // example, (0,A),(0,A),(1,B) becomes [(0,A),(1,B)].
    val typePerIndex = outEdges
        .map { it.fromIndex to it.type }.distinct()
        .sortedBy { it.first }

    // Fails if a port appears twice, meaning its edges carry different types, such as (0,A) and
    // (0,B).
    typePerIndex.map { it.first }.distinct().size.shouldEqual(typePerIndex.size).orFail {
        "layer $this has different out dtypes for one port"
    }

    var outDtypes = typePerIndex.map { it.second }
    if (outDtypes.size < outShapes.size) {
        // outputs without a known type get the first known type, or signed 8-bit per tensor
        val dtype = outDtypes.firstOrNull() ?: QuantUtilsKotlin.signedPerTensor(8, 1f)
        // For example, three out shapes with known types [A] give [A,A,A].
        outDtypes += List(outShapes.size - outDtypes.size) { dtype }
    }
    return when {
        // Returning the same instance keeps unchanged layers as identity mappings in
        // getNewNodesMap.
        outDtypes == this.outDtypes -> this
        this is UniLayerPlaceholder -> LayerBuilder(this)
            .change(thePlaceholderDType to UniLayerPlaceholder.dtypeToPlaceholderType(outDtypes.first()))
            .change(theOutDtypes to outDtypes)
            .build()
        else -> LayerBuilder(this)
            .change(theOutDtypes to outDtypes)
            .build()
    }
}

/** @see [BranoBexHandler.isForwardPropagatable] */
internal fun UniLayer.isForwardPropagatable(): Boolean = BranoBexHandlerBase.handler(this).isForwardPropagatable

/** @see [BranoBexHandler.forwardPropagate] */
internal fun UniLayer.forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, outTypes: List<Dtype>): Dtype =
    BranoBexHandlerBase.handler(this).forwardPropagate(outputIndex, inTypes, this)

/** @see [BranoBexHandler.isKeepingValuesAndTypes] */
internal fun UniLayer.isKeepingValuesAndTypes(): Boolean = BranoBexHandlerBase.handler(this).isKeepingValuesAndTypes
