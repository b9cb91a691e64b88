// Stand-in for the outside task library: where a task reads its network and writes its output.
package task

import conversion.ModelUri
import java.io.File

/** `<file>.um.pb`, or `<file>.um.pb:<n>` for graph n of the file (0 when not given); the file is taken absolute. */
class NetworkUri(path: String) : ModelUri {
    private val index = Regex("(.*\\.um\\.pb):(\\d+)").matchEntire(path)
    override val file: File = File(index?.groupValues?.get(1) ?: path).absoluteFile
    override val graphIndex: Short = index?.groupValues?.get(2)?.toShort() ?: 0
    override fun netName() = file.name.removeSuffix(".um.pb")
    override fun toString() = file.path + ":" + graphIndex
}

class OptionalOutputTaskUri(path: String) {
    val file = File(path)
    override fun toString() = file.path
}
