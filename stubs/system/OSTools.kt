// Stand-in for the outside `system` helpers library: the install root and path resolving.
package system

import java.io.File

object OSTools {
    /** The folder that holds the program's jar: target/ in this build (also for classes run from target/classes). */
    fun projectRoot(): File = File(OSTools::class.java.protectionDomain.codeSource.location.toURI()).parentFile
}

/** [child] taken from this folder, canonical. */
infix fun String.realPath(child: String): File = File(this, child).canonicalFile
