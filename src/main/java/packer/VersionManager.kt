/*
 * Returns the version text from the classpath resource, trimmed, or "1.0.0" when that resource is
 * absent.
 */
package packer

object VersionManager {
    fun getVersion(): String {
        return javaClass.getResource("/version.properties")?.readText()?.trim() ?: "1.0.0"
    }
}
