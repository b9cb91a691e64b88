// Stand-in for the outside uni.model library: reading and writing the model file `<name>.um.pb`.
// The stand-in's file is JSON text (see README.md), with const data in `<name>.um.c0` on request.
package uni.model.converter

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import uni.model.model.UniModel

/** Where a model file goes: `<dir>/<name>.um.pb`; with [createDir] the directory is made when missing. */
data class UniModelPath(val dir: String, val name: String, val createDir: Boolean = true)

enum class ConstSavingMethod {
    /** Const data inside the model file. */
    IN_MODEL_FILE,
    /** Const data in the sibling `<name>.um.c0`: float32 values, little-endian, one after another. */
    OUT_MODEL_FILE,
}

object GraphDefToUniModelConverter {
    /** Reads a model file; the stand-in reads no [options]. Throws FileNotFoundException when it is missing. */
    fun convert(path: String, @Suppress("UNUSED_PARAMETER") options: Map<String, Any> = emptyMap()): UniModel {
        val text = File(path).readText()
        val c0 by lazy {
            ByteBuffer.wrap(File(path.removeSuffix(".pb") + ".c0").readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        }
        return ModelCodec.read(text) { c0 }
    }
}

object UniModelToGraphDefConverter {
    fun convert(model: UniModel, path: UniModelPath, method: ConstSavingMethod = ConstSavingMethod.IN_MODEL_FILE): File {
        val dir = File(path.dir).apply { if (path.createDir) mkdirs() }
        val consts = if (method == ConstSavingMethod.OUT_MODEL_FILE) mutableListOf<Float>() else null
        val file = File(dir, path.name + ".um.pb").apply { writeText(ModelCodec.write(model, consts)) }
        if (consts != null) File(dir, path.name + ".um.c0").writeBytes(
            ByteBuffer.allocate(4 * consts.size).order(ByteOrder.LITTLE_ENDIAN).apply { consts.forEach { putFloat(it) } }.array()
        )
        return file
    }
}

internal typealias ConstData = () -> FloatBuffer
