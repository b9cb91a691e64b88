// Stand-in for the outside altair network-model library: a fused net as the memory manager lays it
// out (its name, its memory and the memory map of its tensors).
package altair.dnn.common.model

import execution_model.NetInfo
import execution_model.TensorTableEntry
import uni_extensions.common.allocation.NetAllocationInfo

class FlnNetworkModel(private val netInfo: NetInfo, private val allocInfo: NetAllocationInfo, private val entries: List<TensorTableEntry>) {
    class FlnAllocation(private val info: NetAllocationInfo) {
        fun allocInfo() = info
    }

    class TensorTable(private val entries: List<TensorTableEntry>) {
        fun asJava() = entries
    }

    fun netInfo() = netInfo
    fun flnAllocation() = FlnAllocation(allocInfo)
    fun tensorTable() = TensorTable(entries)
}
