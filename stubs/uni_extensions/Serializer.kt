// Stand-in for the outside uni_extensions library: saving and loading a model through the model
// file codec of uni.model (`<dir>/<name>.um.pb`, const data in the model file).
package uni_extensions

import java.io.File
import uni.model.converter.GraphDefToUniModelConverter
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter
import uni.model.model.UniModel

object Serializer {
    fun save(model: UniModel, dir: String, name: String): File =
        UniModelToGraphDefConverter.convert(model, UniModelPath(dir, name))

    fun load(path: String): UniModel = GraphDefToUniModelConverter.convert(path)
}
