// Stand-in for the outside uni_extensions library: the memory the allocator gave a layer.
package uni_extensions.common.allocation

data class OutputAllocation(val dynamic: Int, val static: Int) {
    fun dynamicMemory() = dynamic
    fun staticMemory() = static
}

/** One entry per output of the layer. */
data class AllocationData(val outputs: List<OutputAllocation>) {
    fun outputSizes() = outputs
}
