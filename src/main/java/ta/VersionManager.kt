/*
 * Reports the program version, re-read from a classpath resource on each access, with a fixed
 * default when the resource is missing.
 */
package ta

import java.net.URL
import kotlin.io.readBytes
import kotlin.text.Charsets

object VersionManager {
    val version: String get() {
        val resource: URL? = javaClass.getResource("/version.properties")
        return if (resource != null) {
            // Returns the whole file text trimmed, without parsing it as key-value properties.
            resource.readBytes().toString(Charsets.UTF_8).trim()
        } else {
            "1.0.0"
        }
    }
}
