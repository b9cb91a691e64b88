// Stand-in for the outside uni.model library: the layer classes. Each companion gives the op name
// and the input port names; the fields are the attributes the tree reads.
package uni.model.model.uni.layer

import uni.model.model.accuracy.Dtype

class UniLayerAbs(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Abs", "input")
}

class UniLayerAdd(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Add", "x", "y")
}

class UniLayerArgMax(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("ArgMax", "input")
}

class UniLayerAvgPool(
    name: String, val kH: Int, val kW: Int, val sH: Int, val sW: Int, val pHBefore: Int, val pHAfter: Int, val pWBefore: Int, val pWAfter: Int, val dataFormat: DataFormat,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("AvgPool", "input")
}

class UniLayerBatchNorm(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("BatchNorm", "input", "mean", "variance", "offset", "scale")
}

class UniLayerBiasAdd(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("BiasAdd", "input", "bias")
}

class UniLayerBroadcast(
    name: String, val shape: Shape,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Broadcast", "input")
}

class UniLayerCast(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Cast", "input")
}

class UniLayerClip(
    name: String, val minValue: Float = 0f, val maxValue: Float = 0f,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Clip", "input")
}

class UniLayerConcat(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Concat", "values", inputs = 1..Int.MAX_VALUE)
}

/** A constant tensor; its one output has the type [dtype]. */
class UniLayerConst(
    name: String, val floatData: List<Float>, val dtype: Dtype,
    outShapes: List<Shape> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, listOf(dtype), history, extendedAttr) {
    companion object : LayerKind("Const") {
        fun createFromFloatData(
            name: String, floatData: List<Float>, dtype: Dtype, outShapes: List<Shape>, extendedAttr: Map<String, Any> = emptyMap(),
        ) = UniLayerConst(name, floatData, dtype, outShapes, extendedAttr = extendedAttr)
    }
}

class UniLayerConv2D(
    name: String, val kH: Int, val kW: Int, val group: Int, val sH: Int, val sW: Int, val pHBefore: Int, val pHAfter: Int, val pWBefore: Int, val pWAfter: Int, val rate0: Int, val rate1: Int, val dataFormat: DataFormat, val weightsLayout: Layout,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Conv2D", "input", "weights", "bias", inputs = 2..3)
}

class UniLayerConv2DTranspose(
    name: String, val kH: Int, val kW: Int, val sH: Int, val sW: Int, val pHBefore: Int, val pHAfter: Int, val pWBefore: Int, val pWAfter: Int, val outputPHAfter: Int, val outputPWAfter: Int, val dataFormat: DataFormat, val weightsLayout: Layout,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Conv2DTranspose", "input", "filters", "bias", inputs = 2..3)
}

class UniLayerCos(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Cos", "input")
}

class UniLayerDecode(
    name: String, val clippingList: List<Float>, val scaleFactors: List<Int> = emptyList(), val coordinateOrientation: String = "",
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Decode", "input", "input_anchors")
}

class UniLayerDiv(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Div", "x", "y")
}

class UniLayerEqual(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Equal", "x", "y")
}

class UniLayerExp(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Exp", "input")
}

class UniLayerExpandDims(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("ExpandDims", "input")
}

class UniLayerFullyConnected(
    name: String, val weightLayout: Layout,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("FullyConnected", "input", "weight", "bias", inputs = 2..3)
}

class UniLayerFusedBatchNorm(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("FusedBatchNorm", "input", "scale", "offset", "mean", "variance")
}

class UniLayerGelu(
    name: String, val approximate: Boolean = false,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Gelu", "input")
}

class UniLayerGroupNorm(
    name: String, val numGroups: Int, val epsilon: Float,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("GroupNorm", "input", "gamma", "beta")
}

class UniLayerHardSigmoid(
    name: String, val alpha: Float = 0f,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("HardSigmoid", "input")
}

class UniLayerHardSwish(
    name: String, val addValue: Double = 0.0,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("HardSwish", "input")
}

class UniLayerIdentity(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Identity", "input")
}

class UniLayerLayerNorm(
    name: String, val axis: List<Int>, val epsilon: Float,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("LayerNorm", "input", "gamma", "beta")
}

class UniLayerMatmul(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Matmul", "a", "b")
}

class UniLayerMax(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Max", "x", "y")
}

class UniLayerMaxPool(
    name: String, val kH: Int, val kW: Int, val sH: Int, val sW: Int, val pHBefore: Int, val pHAfter: Int, val pWBefore: Int, val pWAfter: Int, val dataFormat: DataFormat,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("MaxPool", "input")
}

class UniLayerMin(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Min", "x", "y")
}

class UniLayerMul(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Mul", "x", "y")
}

class UniLayerMultiClassNonMaxSuppression(
    name: String, val maxDetections: Int, val iouThreshold: Float = 0f, val scoreThreshold: Float = 0f,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = 5..5
    companion object : LayerKind("MultiClassNonMaxSuppression", "boxes", "scores")
}

class UniLayerMultiClassNonMaxSuppressionOBB(
    name: String, val maxDetections: Int, val iouThreshold: Float = 0f, val scoreThreshold: Float = 0f,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = 5..5
    companion object : LayerKind("MultiClassNonMaxSuppressionOBB", "boxes", "scores", "angles")
}

class UniLayerNeg(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Neg", "input")
}

class UniLayerNorm(
    name: String, val axes: List<Int>, val keepDims: Boolean,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Norm", "input")
}

class UniLayerOutput(
    name: String, val ordinal: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = 0..0
    companion object : LayerKind("Output", "input")
}

class UniLayerPad(
    name: String, val padList: List<Pair<Int, Int>>, val constantValues: Float,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Pad", "input")
}

class UniLayerPlaceholder(
    name: String, val dataFormat: DataFormat, val ordinal: Int, val dtype: PlaceholderDtype,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Placeholder")
}

class UniLayerPRelu(
    name: String, val addValue: Double = 0.0,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("PRelu", "input", "alpha")
}

class UniLayerRelu(
    name: String, val clippingValue: Float,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Relu", "input")
}

class UniLayerRelu6(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Relu6", "input")
}

class UniLayerReshape(
    name: String, val shape: Shape,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Reshape", "input")
}

class UniLayerResize(
    name: String, val height: Int, val width: Int, val method: ResizeMethod, val dataFormat: DataFormat,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Resize", "input")
}

class UniLayerRsqrt(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Rsqrt", "input")
}

class UniLayerSigmoid(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Sigmoid", "input")
}

class UniLayerSin(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Sin", "input")
}

class UniLayerSlice(
    name: String, val begin: List<Int>, val size: List<Int>,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Slice", "input")
}

class UniLayerSoftmax(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Softmax", "input")
}

class UniLayerSplit(
    name: String, val splitDim: Int, val numSplit: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = numSplit..numSplit
    companion object : LayerKind("Split", "input")
}

class UniLayerSplitV(
    name: String, val splitDim: Int, val splitSizes: List<Int>,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = splitSizes.size..splitSizes.size
    companion object : LayerKind("SplitV", "input")
}

class UniLayerSqrt(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Sqrt", "input")
}

class UniLayerSqueeze(
    name: String, val squeezeDims: List<Int>,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Squeeze", "input")
}

class UniLayerStack(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Stack", "values", inputs = 1..Int.MAX_VALUE)
}

class UniLayerStrideSlice(
    name: String, val begin: List<Int>, val end: List<Int>, val stride: List<Int>, val beginMask: Int, val endMask: Int, val ellipsisMask: Int, val newAxisMask: Int, val shrinkAxisMask: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("StrideSlice", "input")
}

class UniLayerSub(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Sub", "x", "y")
}

class UniLayerSwish(
    name: String, val addValue: Double = 0.0,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Swish", "input")
}

class UniLayerTanh(
    name: String,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Tanh", "input")
}

class UniLayerTopK(
    name: String, val k: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = 2..2
    companion object : LayerKind("TopK", "input")
}

class UniLayerTopKGather(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("TopKGather", "input", "indices")
}

class UniLayerTranspose(
    name: String, val axisSelect: List<Int>,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("Transpose", "input")
}

class UniLayerUnstack(
    name: String, val axis: Int,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    override val validOutputRange get() = outShapes.size..outShapes.size
    companion object : LayerKind("Unstack", "input")
}

class UniLayerUpSampling2D(
    name: String, val height: Int, val width: Int, val method: ResizeMethod, val dataFormat: DataFormat,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("UpSampling2D", "input")
}

/** Base of the reduce layers. */
abstract class UniLayerReduce(
    name: String, val axes: List<Int>, val keepDims: Boolean,
    outShapes: List<Shape>, outDtypes: List<Dtype>, history: List<String>, extendedAttr: Map<String, Any>,
) : UniLayer(name, outShapes, outDtypes, history, extendedAttr)

class UniLayerReduceMax(
    name: String, axes: List<Int>, keepDims: Boolean,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayerReduce(name, axes, keepDims, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("ReduceMax", "input")
}

class UniLayerReduceMean(
    name: String, axes: List<Int>, keepDims: Boolean,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayerReduce(name, axes, keepDims, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("ReduceMean", "input")
}

class UniLayerReduceSum(
    name: String, axes: List<Int>, keepDims: Boolean,
    outShapes: List<Shape> = emptyList(), outDtypes: List<Dtype> = emptyList(), history: List<String> = emptyList(), extendedAttr: Map<String, Any> = emptyMap(),
) : UniLayerReduce(name, axes, keepDims, outShapes, outDtypes, history, extendedAttr) {
    companion object : LayerKind("ReduceSum", "input")
}
