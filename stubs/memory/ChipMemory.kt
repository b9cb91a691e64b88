// Stand-in for the outside memory library: the chip's memory as a network divides it, its check,
// and a network's memory as the multi-network linker reads it.
package memory

import execution_model.NetInfo
import uni_extensions.common.ExitCodes
import uni_extensions.common.allocation.NetAllocationInfo

/** [totalMemory] bytes: [reservedMemory] at the bottom, then dynamic memory, constants at the top. */
class ChipMemory(val dynamicMemorySize: Int, val staticMemorySize: Int, val totalMemory: Int, val reservedMemory: Int) {
    companion object {
        /** Fails with the insufficient-memory code when static, dynamic and reserved memory exceed the usable memory. */
        fun validateAvailableMemory(usableMemorySize: Int, staticMemorySize: Int, dynamicMemorySize: Int, reservedMemorySize: Int) {
            val needed = staticMemorySize.toLong() + dynamicMemorySize + reservedMemorySize
            if (needed > usableMemorySize) ExitCodes.InsufficientMemory.fail("the network needs $needed bytes ($staticMemorySize static, " +
                "$dynamicMemorySize dynamic, $reservedMemorySize reserved), the memory holds $usableMemorySize")
        }
    }
}

interface MemoryModel {
    fun allocInfo(): NetAllocationInfo
    fun netInfo(): NetInfo
}
