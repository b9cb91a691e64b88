// Stand-in for the outside uni_extensions library: layer and graph metadata kept in extendedAttr and graph metadata.
package uni_extensions

import execution_model.TensorTableEntry
import uni.model.model.Property
import uni.model.model.uni.layer.UniLayer
import uni_extensions.common.FeBreadcrumbs
import uni_extensions.common.FeSerializationInfo
import uni_extensions.common.Xtype
import uni_extensions.common.allocation.AllocationData

object ExtendedProperties {
    /** Graph metadata key: "true" once the batch axis is gone from the graph's shapes. */
    const val batchRemovedStr = "batchRemoved"
    /** Graph metadata key: "true" on the graph written back after conversion. */
    const val afterBackToFrameworkStr = "afterBackToFramework"
    /** The memory layout a placeholder's tensor really has. */
    val theActualSerializationInfo = Property<FeSerializationInfo, UniLayer>("actualSerializationInfo")
    /** Which layer of the original model a layer stands for; a layer that has none stands for itself. */
    val breadcrumbsProperty = object : Property<FeBreadcrumbs, UniLayer>("breadcrumbs") {
        override fun valueFrom(l: UniLayer) = super.valueFrom(l) ?: FeBreadcrumbs(l.name)
    }
    /** On a layer taken out of a fused layer: that layer's name, breadcrumbs and allocations. */
    val theFusedOrigin = Property<String, UniLayer>("fusedOrigin")
    val fusedBreadcrumbsProperty = Property<FeBreadcrumbs, UniLayer>("fusedBreadcrumbs")
    val theFusedAllocations = Property<AllocationData, UniLayer>("fusedAllocations")
    /** The memory the allocator gave a layer's outputs, and on a layer that fed a dropped sink, the sink's. */
    val theAllocations = Property<AllocationData, UniLayer>("allocations")
    val theScratchAllocations = Property<AllocationData, UniLayer>("scratchAllocations")
    /** A layer's place in the schedule, from 0. */
    val theSchedule = Property<Int, UniLayer>("schedule")
    /** The memory map's entries of the layer's outputs (on the layers inside a fused layer, not on it). */
    val TensorTableProperty = Property<List<TensorTableEntry>, UniLayer>("tensorTable")
    /** The dtypes reaching a layer's inputs, kept for the layers of a fused layer under their prefix. */
    val theInXtypes = Property<List<Xtype>, UniLayer>("inXtypes")
    /** On an identity that stands for a cast or transform: its op and the transform's layouts. */
    val thePreviousOp = Property<String, UniLayer>("previousOp")
    val theInSerializationInfo = Property<FeSerializationInfo, UniLayer>("inSerializationInfo")
    val theOutSerializationInfo = Property<FeSerializationInfo, UniLayer>("outSerializationInfo")
    /** Whether the layer needs a scratch tensor; false when not set. */
    private val theHasScratch = Property<Boolean, UniLayer>("hasScratch")

    fun actualSerializationInfo(l: UniLayer) = theActualSerializationInfo(l)
    fun allocations(l: UniLayer) = theAllocations.valueFrom(l)
    fun previousOp(l: UniLayer) = thePreviousOp.valueFrom(l)
    fun schedule(l: UniLayer) = theSchedule.valueFrom(l)
    fun UniLayer.allocationData() = theAllocations.valueFrom(this)
    fun UniLayer.fusedOriginId() = theFusedOrigin.valueFrom(this)
    fun UniLayer.hasScratch() = theHasScratch.valueFrom(this) ?: false

    @JvmName("hasScratchOf")
    fun hasScratch(l: UniLayer) = l.hasScratch()

    fun Boolean.hasScratchAsAttrs() = theHasScratch.asAnyMap(this)

    /** The in-dtypes entry of a layer inside a fused layer, under the layer's [prefix]. */
    fun List<Xtype>.prefixedInXTypes(prefix: String) = theInXtypes.asAnyMap(this).mapKeys { prefix + it.key }
}

/** The attributes without the entry of [p]. */
fun Map<String, Any>.without(p: Property<*, *>) = this - p.name
