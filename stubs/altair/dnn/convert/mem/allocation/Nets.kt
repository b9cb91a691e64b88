// Stand-in for the outside altair memory library: the scheduled and allocated nets, and the layer
// data they give a written model.
package altair.dnn.convert.mem.allocation

import altair.dnn.common.model.net.FlnNet
import uni.model.converter.ModelCodec
import uni_extensions.ExtendedProperties
import uni_extensions.common.allocation.AllocationData
import uni_extensions.common.allocation.NetAllocationInfo

/** The order the layers run in, by name. */
interface ScheduleLike {
    val order: List<String>
}

class Schedule(override val order: List<String>) : ScheduleLike

/** The memory of each layer's outputs, and the net's totals. */
class Allocated(val outputs: Map<String, AllocationData>, val allocationInfo: NetAllocationInfo)

/** The outputs' memory as the memory manager takes it: layer by layer in schedule order. */
class Allocation(val outputs: List<Pair<String, AllocationData>>)

/** The totals of [outputs] in [totalMemSize] bytes: the constants at the top, the dynamic memory right below them. */
fun netAllocationInfo(outputs: Collection<AllocationData>, totalMemSize: Int): NetAllocationInfo {
    val static = outputs.sumOf { a -> a.outputs.sumOf { it.static } }
    val dynamic = outputs.sumOf { a -> a.outputs.sumOf { it.dynamic } }
    return NetAllocationInfo(dynamic, 0, 0, totalMemSize - static - dynamic, totalMemSize - static, static)
}

class NetWithScheduling(private val flnNet: FlnNet, private val schedule: Schedule) {
    fun flnNet() = flnNet
    fun schedule() = schedule
}

class NetWithAllocations(private val flnNet: FlnNet, private val schedule: Schedule, private val allocated: Allocated) {
    fun flnNet() = flnNet
    fun schedule() = schedule
    fun allocated() = allocated
}

/** Per layer, the extended attributes (as JSON text) that a written model keeps of the schedule and allocations. */
object AllocatorHelper {
    fun getMemoryManagerAllocation(allocated: Allocated, schedule: ScheduleLike) =
        Allocation(schedule.order.mapNotNull { n -> allocated.outputs[n]?.let { n to it } })

    fun getSchedulingData(schedule: Schedule): Map<String, String> =
        schedule.order.withIndex().associate { (i, n) -> n to ModelCodec.attrsText(ExtendedProperties.theSchedule.asAnyMap(i)) }

    fun getAllocationsData(allocation: Allocation, @Suppress("UNUSED_PARAMETER") flnNet: FlnNet, schedule: Schedule): Map<String, String> {
        val index = schedule.order.withIndex().associate { (i, n) -> n to i }
        return allocation.outputs.associate { (n, a) ->
            n to ModelCodec.attrsText(ExtendedProperties.theSchedule.asAnyMap(index[n]) + ExtendedProperties.theAllocations.asAnyMap(a))
        }
    }
}
