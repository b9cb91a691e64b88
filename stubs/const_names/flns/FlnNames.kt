// Stand-in for the outside FLN naming library: the tensor and param names of each kind of fln (see
// const_names.DefaultInOutTensorsNames).
package const_names.flns

import const_names.DefaultInOutTensorsNames

open class InOutNames {
    val inputName = DefaultInOutTensorsNames.inputName
    val outputName = DefaultInOutTensorsNames.outputName
}

object BatchNormName : InOutNames()
object BoxDecodingNames : InOutNames()
object CastNames : InOutNames()
object ConcatNames : InOutNames()
object CopyNames : InOutNames()
object GatherNames : InOutNames()
object LayerNormNames : InOutNames()
object OutputNames : InOutNames()
object PReluNames : InOutNames()
object PadNames : InOutNames()
object PlaceHolderNames : InOutNames()
object ResizeNames : InOutNames()
object SliceNames : InOutNames()
object SoftMaxNames : InOutNames()
object StackNames : InOutNames()
object TransformPadNames : InOutNames()
object UnstackNames : InOutNames()

object ArgmaxNames {
    const val axisName = "axisName"
}

object TopKNames : InOutNames() {
    const val axisName = "axisName"
}

open class BinaryInputNames : InOutNames() {
    val input0Name = "ifmap0"
    val input1Name = "ifmap1"
}

object BinaryNames : BinaryInputNames()
object MatrixMulNames : BinaryInputNames()

object BinaryFusedNames : BinaryInputNames() {
    const val input2Name = "ifmap2"
}

open class WindowNames : InOutNames() {
    val strideH = "strideH"
    val strideW = "strideW"
    val kernelH = "kernelH"
    val kernelW = "kernelW"
    val zpHTop = "zpHTop"
    val zpHLow = "zpHLow"
    val zpWLeft = "zpWLeft"
    val zpWRight = "zpWRight"
}

object AvgPoolNames : WindowNames()
object MaxPoolingNames : WindowNames()

/** The weights and the activation after them (convolutions and fully connected). */
open class WeightsNames : WindowNames() {
    val coeffName = "coeff"
    val biasName = "bias"
    val dilationHName = "dilationH"
    val dilationWName = "dilationW"
    val convOutputMl = "convOutputMl"
    val nonLinearName = "nonLinearName"
    val reluThHighName = "reluThHighName"
    val nonLinearInputMLName = "nonLinearInputMLName"
    val nonLinearInputUnsignedName = "nonLinearInputUnsignedName"
    val nonLinAddValueName = "nonLinAddValueName"
    val geluApproxName = "geluApproxName"
    val hardSigmoidAlphaName = "hardSigmoidAlphaName"
}

object FullyConnectedNames : WeightsNames()
object FirstConvNames : WeightsNames()
object ConvGroup : WeightsNames()

object ConvTransposeNames : WeightsNames() {
    const val padOutH = "padOutH"
    const val padOutW = "padOutW"
}

object RegConvNames : WeightsNames() {
    const val residualName = "residual"
    const val resFlag = "resFlag"
    const val resBeforeReluFlag = "resBeforeReluFlag"
    const val addOutputMl = "addOutputMl"
    const val reluOutputMl = "reluOutputMl"
    const val pReluAlphaName = "pReluAlphaName"
}
