// Stand-in for the outside memory library: the buffer rules of network inputs.
package memory

object PlaceholderMemUtils {
    /** Input buffers take whole words of this many bytes. */
    private const val ALIGNMENT = 4

    fun padDynamicSize(size: Int) = (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT
}
