// Stand-in for the outside altair rewrites of the layer net. They are plain stand-ins that pass the
// net on (the tree's own graph replacers do the rewrites this build makes), but for the drawing
// actions, which write the net as it is at their stage.
package altair.dnn.convert.net.replace

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.model.net.action.LayerNetAction
import altair.dnn.common.model.net.action.PassOnAction
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import java.io.File
import java.util.Optional
import uni.model.converter.ConstSavingMethod
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter
import uni_extensions.common.FeSerializationInfo

class AddValueReplacer : PassOnAction()
class BatchAxisRemoverReplacer : PassOnAction()
class BatchNormBroadcastingSupportReplacer : PassOnAction()
class BatchNormReplacer : PassOnAction()
class BiasScalarReplacer : PassOnAction()
class BroadcastToReshapeReplacer : PassOnAction()
class ConstReshapeReplacer : PassOnAction()
class ConstSharingReplacer : PassOnAction() {
    /** The consts this run replicated, by name: how many replicas each got and the bytes they add (none: nothing is shared out). */
    companion object {
        fun replicasJava(): Map<String, Any> = emptyMap()
        fun extraSizes(): java.util.Map<String, Optional<Any>> = @Suppress("UNCHECKED_CAST") (HashMap<String, Optional<Any>>() as java.util.Map<String, Optional<Any>>)
    }
}
class Conv2dTransposeToConv2dReplacer : PassOnAction()
class ConvGroupUnzipReplacer : PassOnAction()
class ConvGroupZipReplacer : PassOnAction()
class DmConv2dReplacer : PassOnAction()
class FcReplacer : PassOnAction()
class IdentityRemovalReplacer : PassOnAction()
class LayerNormReplacer : PassOnAction()
class MMBToConvReplacer : PassOnAction()
class PolyphaseConvReplacer : PassOnAction()
class ReshapeBroadcastingSupportReplacer : PassOnAction()
class ReshapeRemoverReplacers : PassOnAction()
class SemanticsReplacer : PassOnAction()
class SigmoidMulReplacer : PassOnAction()
class SplitToSliceReplacer : PassOnAction()
class TopKReplacer : PassOnAction()

class PlaceholderSerInfoReplacer : PassOnAction() {
    companion object {
        fun apply(@Suppress("UNUSED_PARAMETER") serInfo: Map<String, FeSerializationInfo>): LayerNetAction = PlaceholderSerInfoReplacer()
    }
}

class AddMissingOutputsReplacer {
    fun replace(net: LayerNet): LayerNet? = net
}

/** With [createGraphVis], writes the net to `<outputDir>/<net><suffix>.um.pb`, its const data apart when [cleanConsts]. */
class RegVisCreator(private val createGraphVis: Boolean, private val outputDir: File, private val suffix: String, private val cleanConsts: Boolean) :
    LayerNetAction {
    override fun execute(net: LayerNet) = net.also {
        if (createGraphVis) UniModelToGraphDefConverter.convert(UniGraphBuilder.layerNetToUniModel(net), UniModelPath(outputDir.path, net.name() + suffix),
            if (cleanConsts) ConstSavingMethod.OUT_MODEL_FILE else ConstSavingMethod.IN_MODEL_FILE)
    }
}

object VisCreator {
    fun apply(createGraphVis: Boolean, outputDir: File, suffix: String, cleanConsts: Boolean) = RegVisCreator(createGraphVis, outputDir, suffix, cleanConsts)
}
