// Stand-in for the outside `system` helpers library: classpath resources as files.
package system

import java.io.File
import java.io.FileNotFoundException

object FileTools {
    /** Copies the classpath resource (e.g. "/parser-cli-config.json") to a temporary file, so it
     *  can be read as a file from inside a jar too. */
    @JvmStatic
    fun resourceAsFile(resourcePath: String): File {
        val stream = FileTools::class.java.getResourceAsStream(resourcePath)
            ?: throw FileNotFoundException("resource $resourcePath not found on the classpath")
        val file = File.createTempFile("resource", "-" + resourcePath.substringAfterLast('/'))
        file.deleteOnExit()
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }
}
