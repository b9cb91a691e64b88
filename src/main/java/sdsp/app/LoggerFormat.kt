/*
 * Lists the log output formats, each bound to a fixed serialized name.
 */
package sdsp.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represent a log format type.
 */
@Serializable
enum class LoggerFormat {
    @SerialName("json")
    JSON,

    @SerialName("text")
    TEXT,

    @SerialName("text-progress-bar")
    TEXT_PROGRESS_BAR;

    /**
     * Gives text_progress_bar, with underscores, unlike its serialized name.
     */
    override fun toString(): String {
        return name.lowercase()
    }
}
