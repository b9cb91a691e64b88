// Stand-in for the outside k_common library: the units of memory reports and the target chip.
package k_common

/** The unit memory sizes are reported in, by its letter (B, K, M, or H for the most readable). */
enum class MemoryUnits(val letter: String) {
    Byte("B"), Kilobyte("K"), Megabyte("M"), Human("H");

    /** [bytes] in this unit: "1536 B", "1.50 KB", "0.00 MB"; Human takes the largest unit that is not above it. */
    fun format(bytes: Int): String = when (this) {
        Byte -> "$bytes B"
        Kilobyte -> "%.2f KB".format(bytes / 1024.0)
        Megabyte -> "%.2f MB".format(bytes / 1048576.0)
        Human -> (if (bytes >= 1048576) Megabyte else if (bytes >= 1024) Kilobyte else Byte).format(bytes)
    }

    companion object {
        fun of(s: String) = entries.firstOrNull { it.letter.equals(s, ignoreCase = true) || it.name.equals(s, ignoreCase = true) }
            ?: throw IllegalArgumentException("unknown memory unit '$s' (B, K, M or H)")
    }
}

/** The chip a conversion is for; one per process. */
enum class TargetPlatform {
    IMX500, SVP8150, CXD5623GG;

    companion object {
        val defaultPlatform = IMX500
        var current = defaultPlatform
            private set

        fun of(s: String) = valueOf(s.uppercase())
        fun setCurrentPlatform(p: TargetPlatform) {
            current = p
        }
    }
}
