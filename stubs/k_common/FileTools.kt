// Stand-in for the outside k_common library: file helpers.
package k_common

import java.io.File

fun File.join(vararg parts: String) = parts.fold(this, ::File)

object FileTools {
    val cwd: File get() = File(System.getProperty("user.dir"))

    fun join(dir: File, name: String) = File(dir, name)

    /** [path] as it is when absolute, else taken from [dir] (or the working folder). */
    fun realPath(dir: String?, path: String): File = File(path).let { if (it.isAbsolute) it else File(dir ?: cwd.path, path) }
}
