/*
 * Gives the program version from bundled resource text.
 */
package parser.parser_dnn_to_dsp

import kotlin.text.trim

object VersionManager {
    val version : String
        get(){
            // Re-reads the resource on every access. If version.properties is missing, getResource
            // yields null and the version falls back to 1.0.0.
            return this::class.java.getResource("/version.properties")?.readText()?.trim()
                ?: "1.0.0"
        }
}
