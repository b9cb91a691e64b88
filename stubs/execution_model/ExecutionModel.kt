// Stand-in for the outside execution-model library: a network lowered to flns (the execution model:
// its fln nodes, tensor table, const data, net and allocation info), tensor ids, the memory map's
// tensor table entries and the scratch tensor of a layer.
package execution_model

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode
import graph.actual
import java.io.IOException
import kgraph.EdgeStartpoint
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayer
import uni_extensions.common.signedPerTensor
import utils.LayerUtils

/** Output [index] of the layer named [tag]; written "tag:index", the form of the execution model's tensor ids. */
data class TensorId(val tag: String, val index: Int) {
    override fun toString() = "$tag:$index"
}

/** The tensor that output [index] of [layer] writes, named by the port it stands for (inside a fused layer, the inner layer's). */
fun outputTensorId(layer: UniLayer, index: Int) = EdgeStartpoint(layer, index).actual().let { TensorId(it.node.name, it.index) }

/** A layer that needs working memory writes it to a scratch tensor. */
object ScratchHandler {
    fun scratchNamer(layerName: String) = "${layerName}_scratch"

    /** The scratch tensor's shape and type when the layer gives none: 8-bit, signed. */
    val defaultScratchTensorDesc = TensorDesc(LayerUtils.defaultScratchShape, signedPerTensor(8, 1f))
}

/** One tensor of a network's memory map and the static (coefficient) memory it takes. */
interface TensorTableEntry {
    val id: TensorId
    fun id() = id
    val staticMemoryAddress: Int
    val staticMemorySize: Int
    /** The tensor's dimensions, in the layer's axis order, and the bits of its elements. */
    val shape: List<Int>
    val nBits: Int

    /** The entry with its static memory moved down by [staticShift] and its runtime memory by [runtimeShift]. */
    fun adjust(staticShift: Int, runtimeShift: Int): TensorTableEntry
}

/** An entry that also lives in runtime (dynamic) memory. */
interface RuntimeTensorTableEntryLike : TensorTableEntry {
    val dynamicMemoryAddress: Int
    val dynamicMemorySize: Int
}

data class ConstTensorTableEntry(
    override val id: TensorId, override val staticMemoryAddress: Int, override val staticMemorySize: Int,
    override val shape: List<Int> = emptyList(), override val nBits: Int = 32,
) : TensorTableEntry {
    override fun adjust(staticShift: Int, runtimeShift: Int) = copy(staticMemoryAddress = staticMemoryAddress - staticShift)
}

data class RuntimeTensorTableEntry(
    override val id: TensorId, override val dynamicMemoryAddress: Int, override val dynamicMemorySize: Int,
    override val staticMemoryAddress: Int = 0, override val staticMemorySize: Int = 0,
    override val shape: List<Int> = emptyList(), override val nBits: Int = 32,
) : RuntimeTensorTableEntryLike {
    override fun adjust(staticShift: Int, runtimeShift: Int) = copy(dynamicMemoryAddress = dynamicMemoryAddress - runtimeShift)
}

/** The network's name and id, and the axis order of its tensors. */
data class NetInfo(val name: String, val networkId: String = "", val axisConvention: String = "HWC")

/** Where the network's coefficients (static memory) start and how much they take. */
data class AllocationInfo(val coefficientsStartAddress: Int = 0, val coefficientsSize: Int = 0)

/** A layer the layer-node messages have no kind for (a dev-null sink: "devnull"). */
class WildcardLayer(val name: String, val kind: String) {
    override fun toString() = "kind: \"$kind\"\nname: \"$name\"\n"
}

/** One layer of an fln: its message (the default instance for a wildcard layer) and its output tensors. */
class LayerNode(val dnnNode: DnnGraphNode, private val wildcard: WildcardLayer?, val originalUniLayer: UniLayer, val outputTensorsIdList: List<String>) {
    /** An empty wildcard layer when the layer has a message. */
    val wildcardLayer get() = wildcard ?: WildcardLayer("", "")
    fun hasWildcardLayer() = wildcard != null
}

/**
 * One fln: its layers in order; its inputs, "<layer>:<input>" to the tensor id "<producer>:<output>",
 * and its outputs (scratch ports included), "<layer>:<output>" to the tensor id.
 */
class FlnNode(val layerNodes: List<LayerNode>, val inputTensorsMap: Map<String, String>, val outputTensorsMap: Map<String, String>) {
    /** The layer's node kind (e.g. "CONV2D"), or its wildcard kind. */
    fun getLayerKind(i: Int) = layerNodes[i].let { if (it.hasWildcardLayer()) it.wildcardLayer.kind else it.dnnNode.nodeCase.name }
    val allLayerKind get() = layerNodes.indices.map { getLayerKind(it) }.toSet()
}

class ConstTensor(val data: List<Double>, val recurrentValuesOpt: DoubleArray? = null)

/** The data of the network's const layers, by layer name. */
class ConstTensors(private val tensors: Map<String, ConstTensor>) {
    fun getTensor(constLayerName: String) = tensors[constLayerName] ?: throw IOException("no const tensor $constLayerName")
}

class ExecutionModel(
    val flnNodes: List<FlnNode>, val tensorTable: List<TensorTablePB.TensorInfo>, val constTensors: ConstTensors,
    val netInfo: NetInfo, val allocationInfo: AllocationInfo,
)
