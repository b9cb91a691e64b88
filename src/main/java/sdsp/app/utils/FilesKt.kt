package sdsp.app.utils

import java.io.File

fun         File.location(): String = absolutePath
/**
 * True when nothing exists at the path, file or directory alike.
 */
fun         File.missing() = !this.exists()
