// Stand-in for the outside uni_extensions library: the memory the allocator gave a layer, and a net.
package uni_extensions.common.allocation

/** The bytes of one output, in dynamic or static memory, and the layer ([layer]) that writes it. */
data class OutputAllocation(val dynamic: Int, val static: Int, val layer: String = "") {
    fun layerName() = layer
    fun dynamicMemory() = dynamic
    fun staticMemory() = static
}

/** One entry per output of the layer. */
data class AllocationData(val outputs: List<OutputAllocation>) {
    fun outputSizes() = outputs
}

/** A net's memory: [memory] bytes of dynamic memory, and [coefficientsSize] bytes of constants from [coefficientsStartAddress]. */
data class NetAllocationInfo(val memory: Int, val lowerFlnBound: Int, val lowerCutBound: Int, val runtimeStartAddress: Int,
                             val coefficientsStartAddress: Int, val coefficientsSize: Int)
