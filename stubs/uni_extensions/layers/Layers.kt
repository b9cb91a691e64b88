// Stand-in for the outside uni_extensions library: the per-op handler contract and the layers it adds.
package uni_extensions.layers

import graph.NnEdge
import graph.NnGraph
import java.util.IdentityHashMap
import kgraph.replacer.GraphFragment
import kotlin.reflect.full.companionObjectInstance
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.ILayerExtra
import uni.model.model.uni.layer.LayerKind
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.UniLayerPad
import uni_extensions.ExtendedProperties
import uni_extensions.common.FeSerializationInfo
import utils.MatmulUtils

/** What one op does: its output shapes, its decorator and extra, and how dtypes cross it. */
interface BranoBexHandler<L : UniLayer> {
    fun createExtra(): ILayerExtra
    fun decorator(branoBex: L): Any
    fun calculateOutShape(layer: L, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape>

    /** A known output dtype gives the inputs' dtypes, through [backPropagate]. */
    val isBackPropagatable: Boolean
    /** Known input dtypes give the outputs' dtypes, through [forwardPropagate]. */
    val isForwardPropagatable: Boolean
    /** The outputs hold input values, of the input's dtype. */
    val isKeepingValuesAndTypes: Boolean
    fun backPropagate(inputIndex: Int, inDtypes: List<Dtype>, outDtype: Dtype, layer: UniLayer): Dtype
    fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype
}

/** Layers fused into one; its ports are the sub-graph's outside links. */
class UniLayerFused(name: String, val subGraph: GraphFragment<UniLayer, NnEdge>, extendedAttr: Map<String, Any?>) : UniLayer(
    name, subGraph.linksAfter.map { it.node.outShapes[it.index] }, subGraph.linksAfter.mapNotNull { it.node.outDtypes.getOrNull(it.index) },
    emptyList(), extendedAttr.filterValues { it != null }.mapValues { it.value!! },
) {
    override val validInputRange get() = subGraph.linksBefore.size.let { it..it }
    override val validOutputRange get() = subGraph.linksAfter.size.let { it..it }

    /** The fused layer with its layers swapped as [map] says (by identity), or one for one by [children]. */
    fun replaceChildren(map: Map<UniLayer, UniLayer>) = UniLayerFused(name, subGraph.replaceAll(map), extendedAttr)
    fun replaceChildren(children: List<UniLayer>) = replaceChildren(subGraph.nodes().zip(children).toMap(IdentityHashMap()))

    companion object : LayerKind("Fused") {
        /** Attributes of the layer [name] inside a fused layer are kept under this prefix. */
        fun subAttPrefix(name: String) = "$name/"
    }
}

/** A sink for an output nothing reads; it has no outputs. */
class UniLayerDevNull(name: String, val isScratch: Boolean) : UniLayer(name, emptyList(), emptyList(), emptyList(), emptyMap()) {
    override val validOutputRange get() = 0..0

    companion object : LayerKind("DevNull", "input")
}

/** Moves a tensor from one memory layout to another; the shape stays. */
class UniLayerTransform(
    name: String, val inSerializationInfo: FeSerializationInfo, val outSerializationInfo: FeSerializationInfo,
    outShapes: List<Shape>, outDtypes: List<Dtype>, history: List<String>, extendedAttr: Map<String, Any>,
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    /** The layouts as attributes, for a layer that stands in for this one. */
    fun extraParams() = ExtendedProperties.theInSerializationInfo.asAnyMap(inSerializationInfo) +
        ExtendedProperties.theOutSerializationInfo.asAnyMap(outSerializationInfo)

    companion object : LayerKind("Transform", "input")
}

object UniLayerMatmulExtension {
    /** The rank-2 shapes the two inputs of [matmul] are multiplied as. */
    @Suppress("UNUSED_PARAMETER")
    fun fixShapes(matmul: UniLayerMatmul, a: Shape, b: Shape) = MatmulUtils.fixShapes(a, b)
}

object UniLayerPadExtension {
    fun UniLayerPad.isZeroPad() = constantValues == 0f
}

/** The op name and input names of the layer's class. */
fun UniLayer.companion() = this::class.companionObjectInstance as UniLayerProperties

/** The dtype of output [index]; float when the layer gives none. */
fun UniLayer.getOutDType(index: Int): Dtype = outDtypes.getOrNull(index) ?: Dfloat

/** The shapes and dtypes reaching the layer's inputs in [g], by input port. */
fun UniLayer.getInShapes(g: NnGraph): List<Shape> = g.inEdges(this).map { it.from.outShapes[it.fromIndex] }
fun UniLayer.getInDtypes(g: NnGraph): List<Dtype> = g.inEdges(this).map { it.from.outDtypes[it.fromIndex] }

@JvmName("getInShapesOf")
fun getInShapes(node: UniLayer, g: NnGraph) = node.getInShapes(g)

@JvmName("getInDtypesOf")
fun getInDtypes(node: UniLayer, g: NnGraph) = node.getInDtypes(g)
