package sdsp.app.utils

import java.io.File

/**
 * dropLast(2) removes "pb": model.um.pb becomes model.um.c0; other names are returned unchanged.
 */
fun String.toUnimodelConstFile(): String = if (this.endsWith(".um.pb")) dropLast(2) + "c0" else this

fun File.copyUnimodel(dest: File) {
    // Sources not ending in .um.pb are not copied at all.
    if (this.absolutePath.endsWith(".um.pb")) {
        this.copyTo(dest, true)
        val constFile = File(this.absolutePath.toUnimodelConstFile())
        // The companion c0 file is optional and copied only when present, beside the destination
        // (dest without .um.pb, then .um.c0), overwriting any existing target.
        if (constFile.exists()) constFile.copyTo(File(dest.absolutePath.removeSuffix(".um.pb") + ".um.c0"), true)
    }
}
