// Stand-in for the outside altair memory manager: it lays the allocated outputs out in the chip's
// memory, one after another in schedule order: constants from the top of the memory down
// (coefficientsStartAddress = total - static), the other outputs in the dynamic memory right below
// them (runtimeStartAddress = coefficientsStartAddress - dynamic); the reserved memory is at the bottom.
package altair.dnn.common.allocation.memorymodel

import altair.dnn.common.model.FlnNetworkModel
import altair.dnn.common.model.net.FlnNet
import altair.dnn.convert.mem.allocation.Allocation
import altair.dnn.convert.mem.allocation.netAllocationInfo
import conversion.TaskConvertNetConfig
import execution_model.ConstTensorTableEntry
import execution_model.NetInfo
import execution_model.RuntimeTensorTableEntry
import execution_model.outputTensorId
import memory.ChipMemory
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerPlaceholder

class MemoryManager(
    private val cfg: TaskConvertNetConfig, flnNet: FlnNet, allocation: Allocation,
    private val totalMemSize: Int, private val reservedMem: Int,
) {
    private val graph = flnNet.layerNet.graph
    private val allocInfo = netAllocationInfo(allocation.outputs.map { it.second }, totalMemSize)

    /** One entry per tensor, named by the port it stands for (inside a fused layer, the inner layer's). */
    private val tensorTable = graph.layerNode.associateBy { it.name }.let { layers ->
        var staticAddress = allocInfo.coefficientsStartAddress
        var dynamicAddress = allocInfo.runtimeStartAddress
        allocation.outputs.flatMap { (name, a) ->
            val layer = layers.getValue(name)
            a.outputs.mapIndexed { i, o ->
                val id = outputTensorId(layer, i)
                val shape = layer.outShapes[i].elements
                val nBits = layer.outDtypes.getOrNull(i)?.valueNBits ?: 32
                if (layer is UniLayerConst) ConstTensorTableEntry(id, staticAddress, o.static, shape, nBits).also { staticAddress += o.static }
                else RuntimeTensorTableEntry(id, dynamicAddress, o.dynamic, shape = shape, nBits = nBits).also { dynamicAddress += o.dynamic }
            }
        }.distinctBy { it.id }
    }

    fun flnNetworkModel() = FlnNetworkModel(
        NetInfo(cfg.netName(), graph.id, graph.layerNode.filterIsInstance<UniLayerPlaceholder>().firstOrNull()?.dataFormat?.name ?: "HWC"),
        allocInfo, tensorTable,
    )

    fun chip() = ChipMemory(allocInfo.memory, allocInfo.coefficientsSize, totalMemSize, reservedMem)

    fun validateAvailableMemory() = ChipMemory.validateAvailableMemory(totalMemSize, allocInfo.coefficientsSize, allocInfo.memory, reservedMem)
}
