package sdsp.app.utils

import java.io.File
import java.net.URL

/** Looking for a possible production version provided by the contents of
 * `version.properties` in the working environment directory */
object VersionsManager {
    /**
     * The getter rereads the file on every access.
     */
    val sdspconvSuppliedVersion: String
        get() {
            return try {
                // If envDir was never set, the lateinit read throws, and that exception also
                // yields "Not supplied"; newlines are removed, joining lines.
                File(WorkingDirectoryManager.envDir,"version.properties")
                    .readText().replace("\n",  "")
            } catch (e: Exception) {
                "Not supplied"
            }
        }

    /** [selfSdspconvVersion] looks at the version info baked into this sdspconv build jar */
    val selfSdspconvVersion: String
        get() {
            // The leading slash looks the resource up at the classpath root.
            val url: URL = object {}.javaClass.getResource("/inner.version.properties")
            // Only the first line is kept, decoded with the platform default charset.
            return String(url.readBytes()).split("\n").first()
        }
}
