package sdsp.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represent the validation level type to use when invoke the converter.
 */
@Serializable
enum class ValidationLevel {
    @SerialName("standard")
    STANDARD,

    @SerialName("high")
    HIGH,

    @SerialName("max")
    MAX;

    /**
     * The lower-cased name equals each serial name shown above.
     */
    override fun toString(): String {
        return name.lowercase()
    }
}
