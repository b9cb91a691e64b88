// Stand-in for the outside k_common library: file helpers.
package k_common

import java.io.File

fun File.join(vararg parts: String) = parts.fold(this, ::File)
