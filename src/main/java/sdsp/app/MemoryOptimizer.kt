package sdsp.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represent the memory optimizer type to use when invoke the converter.
 */
@Serializable
enum class MemoryOptimizer {
    @SerialName("normal")
    NORMAL,

    @SerialName("thorough")
    THOROUGH,

    @SerialName("legacy_fast")
    LEGACY_FAST,

    @SerialName("legacy_normal")
    LEGACY_NORMAL,

    @SerialName("legacy_hard")
    LEGACY_HARD,

    @SerialName("legacy_harder")
    LEGACY_HARDER;

    /**
     * The lower-cased name equals every serial name, so printed and serialized values agree.
     */
    override fun toString(): String {
        return name.lowercase()
    }
}
