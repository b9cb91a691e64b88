// Stand-in for the outside altair utilities: file names.
package altair.dnn.common.util

object FileUtils {
    /** The name without its last extension: "nets.xml" gives "nets". */
    fun removeFileExtension(name: String) = name.substringBeforeLast('.')
}
