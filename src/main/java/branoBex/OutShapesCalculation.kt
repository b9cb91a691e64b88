/*
 * Computes each supported layer type's output shapes from its input shapes, validating those
 * inputs on the way. OutShapesCalculation.calc finds the layer's handler, and the handler calls
 * one of the calcOutShape extensions here. Many layers have an instance form that passes its own
 * fields to a companion form taking explicit parameters, so the checks live in one place. Every
 * check goes through shapeRequire and reports FeModelError. A leading batch axis of size 1 is
 * either signalled by batchRemoved being false or inferred from rank 4; it is stripped before the
 * math and restored as 1 afterward.
 */
package branoBex

import kgraph.without

import kotlin.math.ceil
import kotlin.math.max

import layers.padding

import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.EmptyShape
import uni.model.model.uni.layer.Layout
import uni.model.model.uni.layer.ResizeMethod
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.TensorDesc
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerAbs
import uni.model.model.uni.layer.UniLayerAdd
import uni.model.model.uni.layer.UniLayerArgMax
import uni.model.model.uni.layer.UniLayerAvgPool
import uni.model.model.uni.layer.UniLayerBatchNorm
import uni.model.model.uni.layer.UniLayerBiasAdd
import uni.model.model.uni.layer.UniLayerBroadcast
import uni.model.model.uni.layer.UniLayerCast
import uni.model.model.uni.layer.UniLayerClip
import uni.model.model.uni.layer.UniLayerConcat
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerConv2DTranspose
import uni.model.model.uni.layer.UniLayerCos
import uni.model.model.uni.layer.UniLayerDecode
import uni.model.model.uni.layer.UniLayerDiv
import uni.model.model.uni.layer.UniLayerEqual
import uni.model.model.uni.layer.UniLayerExp
import uni.model.model.uni.layer.UniLayerExpandDims
import uni.model.model.uni.layer.UniLayerFullyConnected
import uni.model.model.uni.layer.UniLayerFusedBatchNorm
import uni.model.model.uni.layer.UniLayerGelu
import uni.model.model.uni.layer.UniLayerGroupNorm
import uni.model.model.uni.layer.UniLayerHardSigmoid
import uni.model.model.uni.layer.UniLayerHardSwish
import uni.model.model.uni.layer.UniLayerIdentity
import uni.model.model.uni.layer.UniLayerLayerNorm
import uni.model.model.uni.layer.UniLayerMatmul
import uni.model.model.uni.layer.UniLayerMax
import uni.model.model.uni.layer.UniLayerMaxPool
import uni.model.model.uni.layer.UniLayerMin
import uni.model.model.uni.layer.UniLayerMul
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppression
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppressionOBB
import uni.model.model.uni.layer.UniLayerNeg
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPRelu
import uni.model.model.uni.layer.UniLayerPad
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerReduce
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.UniLayerRelu6
import uni.model.model.uni.layer.UniLayerReshape
import uni.model.model.uni.layer.UniLayerResize
import uni.model.model.uni.layer.UniLayerRsqrt
import uni.model.model.uni.layer.UniLayerSigmoid
import uni.model.model.uni.layer.UniLayerSin
import uni.model.model.uni.layer.UniLayerSlice
import uni.model.model.uni.layer.UniLayerSoftmax
import uni.model.model.uni.layer.UniLayerSplit
import uni.model.model.uni.layer.UniLayerSqrt
import uni.model.model.uni.layer.UniLayerSqueeze
import uni.model.model.uni.layer.UniLayerStack
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni.model.model.uni.layer.UniLayerSub
import uni.model.model.uni.layer.UniLayerSwish
import uni.model.model.uni.layer.UniLayerTanh
import uni.model.model.uni.layer.UniLayerTopK
import uni.model.model.uni.layer.UniLayerTopKGather
import uni.model.model.uni.layer.UniLayerTranspose
import uni.model.model.uni.layer.UniLayerUnstack
import uni.model.model.uni.layer.UniLayerUpSampling2D
import uni.model.model.uni.layer.shapeOf

import uni_extensions.logging.ConvRequire
import uni_extensions.logging.FeModelError

import utils.Cfg
import utils.Conv2dUtils
import utils.LayerUtils
import utils.MatmulUtils
import utils.ShapesMath

class OutShapesCalculation {
    companion object {
        /**
         * Delegates to the handler for this layer; the handler decides which calcOutShape below
         * applies and which layer fields it receives.
         */
        fun calc(layer: UniLayer, shapes: List<Shape>, batchRemoved: Boolean) =
            BranoBexHandlerBase.handler(layer).calculateOutShape(layer, shapes, batchRemoved)
    }
}

/**
 * Maps a descriptor list to its shapes in the same order; qtypes below does the same for
 * quantization types.
 */
fun List<TensorDesc>.shapes() = map { it.shape }

fun List<TensorDesc>.qtypes() = map { it.qtype }

/**
 * Turns a has-batch flag into a count of leading dims to drop or prepend, e.g. List(true.toInt())
 * { 1 } gives [1] and false gives [].
 */
fun Boolean.toInt() = if (this) 1 else 0

/**
 * Every check in this file goes through here, so each shape failure surfaces as FeModelError with
 * the given message lambda.
 */
private fun shapeRequire(test: Boolean, msg: () -> String) {
    ConvRequire(test, FeModelError, msg)
}

/**
 * Verifies first, then equalizes the ranks and takes the larger dim per axis. Verification allows
 * only equal dims or a 1, so max simply picks the non-1 side. Example: [4,1,3] and [1,5,3] give
 * [4,5,3].
 */
fun calcShapeWithBroadcast(uniLayerName: String, inputShapes: List<Shape>): List<Shape> {
    calcShapeWithBroadcastVerify(uniLayerName, inputShapes)
    val (firstShape, secondShape) = ShapesMath.equalShapeRanks(inputShapes[0], inputShapes[1])
    val outShapeElements = (firstShape.elements zip secondShape.elements).map { (d1, d2) -> max(d1, d2) }
    return listOf(shapeOf(outShapeElements))
}

/**
 * Elementwise unary layers such as this one return the input list unchanged, so each input shape
 * is also an output shape.
 */
internal fun UniLayerAbs.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

/**
 * Binary arithmetic, comparison and min/max layers all share calcShapeWithBroadcast, which needs
 * exactly two inputs.
 */
internal fun UniLayerAdd.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

/**
 * The axis is normalized with LayerUtils.getDim and must fall in 0 until rank; the output is the
 * first input with reduceDim applied at that axis.
 */
internal fun UniLayerArgMax.Companion.calcOutShape(inputShapes: List<Shape>, axis: Int, name: String): List<Shape> {
    val dim = LayerUtils.getDim(axis, inputShapes.first().rank)
    shapeRequire((dim in 0 until inputShapes.first().rank)) {
        "ArgMax layer: $name got illegal axis: $axis(fixed axis: is $dim while shape is: ${inputShapes.first()}"
    }
    val outShape = inputShapes.first().reduceDim(dim)
    return listOf(outShape)
}

internal fun UniLayerAvgPool.Companion.calcOutShape(
        inputShapes: List<Shape>,
        kH: Int,
        kW: Int,
        sH: Int,
        sW: Int,
        pHBefore: Int,
        pHAfter: Int,
        pWBefore: Int,
        pWAfter: Int,
        dataFormat: DataFormat
): List<Shape> {
    // Packs kernel, stride and padding into a Cfg and shares poolCalcOutShape with MaxPool, which
    // also handles an optional batch axis.
    val layerCfg = Cfg(kH, kW, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter)
    return poolCalcOutShape(inputShapes.first(), dataFormat, layerCfg)
}

/**
 * Only the first input's shape is returned; any further inputs do not affect the output shape.
 */
internal fun UniLayerBatchNorm.Companion.calcOutShape(inputShapes: List<Shape>) = listOf(inputShapes[0])

internal fun UniLayerBiasAdd.Companion.calcOutShape(inputShapes: List<Shape>) = listOf(inputShapes[0])

/**
 * The target shape is a layer parameter, so the input shapes are not read at all.
 */
internal fun UniLayerBroadcast.Companion.calcOutShape(inputShapes: List<Shape>, shape: Shape) = listOf(shape)

internal fun UniLayerCast.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerClip.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

/**
 * Normalizes the axis, checks that the inputs agree in rank and off-axis dims, then sums the dims
 * along the axis. Example: [2,3,4] and [2,5,4] on axis 1 give [2,8,4].
 */
internal fun UniLayerConcat.Companion.calcOutShape(inputShapes: List<Shape>, axis: Int, name: String): List<Shape> {
    val fixedAxis = LayerUtils.getDim(axis, inputShapes.first().rank)
    verifyShapesForConcat(inputShapes, fixedAxis, name, axis)
    // verifyShapesForConcat rejects only an axis at or beyond a rank, so a negative normalized
    // axis falls back to 0 here.
    val effectiveDim = if (fixedAxis >= 0 && fixedAxis < inputShapes[0].rank) fixedAxis else 0
    val firstShape = inputShapes.first()
    val before = firstShape.elements.take(effectiveDim)
    val after = firstShape.elements.drop(effectiveDim + 1)
    val inputElements = inputShapes.sumOf { it.elements[effectiveDim] }
    val outShape = before + listOf(inputElements) + after
    return listOf(shapeOf(outShape, true))
}

/**
 * Constants and placeholders carry their own output shapes, so the input list is ignored; the
 * placeholder form below does the same.
 */
internal fun UniLayerConst.calcOutShape(inputShapes: List<Shape>) = outShapes

internal fun UniLayerPlaceholder.calcOutShape(inputShapes: List<Shape>) = outShapes

/**
 * Validates a 2D convolution and builds its output. Spatial dims come from kernel, stride, padding
 * and the two rates packed in Cfg, and the channel count comes from the filter's Cout.
 */
internal fun UniLayerConv2D.Companion.calcOutShape(
        inputShapes: List<Shape>,
        name: String,
        kH: Int,
        kW: Int,
        sH: Int,
        sW: Int,
        pHBefore: Int,
        pHAfter: Int,
        pWBefore: Int,
        pWAfter: Int,
        rate0: Int,
        rate1: Int,
        group: Int,
        dataFormat: DataFormat,
        weightsLayout: Layout
): List<Shape> {
    val layerCfg = Cfg(kH, kW, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter, rate0, rate1)

    // The three inputs are used positionally: data, then filter, then bias.
    shapeRequire(inputShapes.size == 3) {
        "In layer: $name, expecting input shapes size to be 3, got: ${inputShapes.size}"
    }

    // A rank-4 data shape is taken to carry a leading batch axis, which is stripped here and
    // restored as 1 on the result. batchRemoved is not consulted.
    val hasBatchAxis = inputShapes[0].rank == 4
    val inputShape = if (hasBatchAxis) shapeOf(inputShapes.first().elements.drop(1)) else inputShapes.first()

    val filter = inputShapes[1]
    val bias = inputShapes[2]

    shapeRequire((weightsLayout.semantics.isNotEmpty())) {
        "In layer: $name, weight layout cannot be empty"
    }

    shapeRequire((filter.rank == 4)) {
        "In layer: $name, expecting filter shape size to be 4, got: ${filter.rank}"
    }

    shapeRequire(inputShape.rank == 3) {
        "In layer: $name, expecting input shape size to be 3, got: ${inputShape.rank}"
    }

    // The data channel count is read at the format's channel index, while the filter Cin and Cout
    // are located through the weights layout.
    val inputShapeCin = inputShape.elements[DataFormatRules.inChIdx(dataFormat)]
    val filterCin = LayerUtils.filterCin(filter, weightsLayout)
    val filterCo = LayerUtils.filterCout(filter, weightsLayout)

    // Each group reads filterCin channels, so the data channels must equal filterCin × group; e.g.
    // 32 input channels with group 4 need filterCin 8.
    shapeRequire((inputShapeCin == (filterCin * group))) {
        "In layer: $name, input channels should be a product of filter input channels and number of groups."
    }

    // Only the first bias dim is compared, and it must equal the filter's Cout.
    shapeRequire((filterCo == bias.elements[0])) {
        "In layer: $name, expecting bias to be equal to filter's Cout. Bias: ${bias.elements[0]}, " +
                "filter's Cout: $filterCo."
    }

    // Both branches pass a rank-3 shape to calcConv2DOutShape: the stripped copy when batched, the
    // original shape otherwise.
    val calculatedOutShape = if (hasBatchAxis) {
        shapeOf(listOf(1) + calcConv2DOutShape(layerCfg, filterCo, inputShape, dataFormat).elements)
    } else {
        calcConv2DOutShape(layerCfg, filterCo, inputShapes.first(), dataFormat)
    }

    val hasScratch =
            Conv2dUtils.conv2dHasScratch(kH, kW, sH, sW, rate0, rate1, group, filterCin, filterCo)
    return if (hasScratch) listOf(calculatedOutShape) else listOf(calculatedOutShape)
}

/**
 * Instance form: forwards the layer's own fields to the companion form, so validation and math
 * stay in one place; other instance forms follow the same pattern.
 */
internal fun UniLayerConv2D.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerConv2D.calcOutShape(
                inputShapes,
                name,
                kH,
                kW,
                sH,
                sW,
                pHBefore,
                pHAfter,
                pWBefore,
                pWAfter,
                rate0,
                rate1,
                group,
                dataFormat,
                weightsLayout
        )

internal fun UniLayerConv2DTranspose.Companion.calcOutShape(
        inputShapes: List<Shape>,
        name: String,
        kH: Int,
        kW: Int,
        sH: Int,
        sW: Int,
        pHBefore: Int,
        pHAfter: Int,
        pWBefore: Int,
        pWAfter: Int,
        outputPHAfter: Int,
        outputPWAfter: Int,
        dataFormat: DataFormat,
        weightsLayout: Layout,
): List<Shape> {
    val conv2dTCfg = Cfg(kH, kW, sH, sW, pWBefore, pWAfter, pHBefore, pHAfter)

    val filter = inputShapes[1]
    // Same rank-4 batch convention as Conv2D: strip the leading axis, compute the unbatched shape,
    // then prepend 1.
    val hasBatchAxis = inputShapes[0].rank == 4
    val calculatedOutShape = if (hasBatchAxis) {
        shapeOf(listOf(1) + calcOutConv2DTShape(
                dataFormat, conv2dTCfg, filter, weightsLayout, outputPHAfter, outputPWAfter, name,
                shapeOf(inputShapes.first().elements.drop(1))
        ).elements)
    } else {
        calcOutConv2DTShape(
                dataFormat, conv2dTCfg, filter, weightsLayout, outputPHAfter, outputPWAfter, name, inputShapes.first()
        )
    }

    return listOf((calculatedOutShape))
}

/**
 * True when any of the four padding entries is positive; zero or negative entries count as no
 * padding.
 */
internal fun UniLayerConv2D.hasPadding() = with(padding) { p00 > 0 || p01 > 0 || p10 > 0 || p11 > 0 }

internal fun UniLayerConv2DTranspose.calcOutShape(inputShapes: List<Shape>): List<Shape> =
    UniLayerConv2DTranspose.calcOutShape(
        inputShapes,
        name,
        kH,
        kW,
        sH,
        sW,
        pHBefore,
        pHAfter,
        pWBefore,
        pWAfter,
        outputPHAfter,
        outputPWAfter,
        dataFormat,
        weightsLayout
    )

internal fun UniLayerDecode.Companion.calcOutShape(inputShapes: List<Shape>) = listOf(inputShapes.first())

internal fun UniLayerDiv.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

internal fun UniLayerEqual.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

internal fun UniLayerExp.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerExpandDims.Companion.calcOutShape(
        inputShapes: List<Shape>,
        name: String,
        axis: Int,
        batchRemoved: Boolean
): List<Shape> {
    val inputShape = inputShapes.first()
    // getDirectionalDim is used here, and the accepted range is 0..rank inclusive, because
    // inserting after the last dim is valid. The two branches apply the same check and differ only
    // in the message.
    val fixedDim = LayerUtils.getDirectionalDim(axis, inputShapes.first().rank)
    if (batchRemoved) {
        shapeRequire(fixedDim <= inputShape.rank && fixedDim >= 0) {
            "ExpandDim layer: $name got illegal axis: $axis(axis=$axis while shape is: $inputShape"
        }
    } else {
        shapeRequire(fixedDim <= inputShape.rank && fixedDim >= 0) {
            "ExpandDim layer: $name got illegal axis: $axis(fixed axis: $fixedDim) while shape is: $inputShape"
        }
    }
    // Example: [3,4] with fixedDim 1 gives [3,1,4], and fixedDim 2 gives [3,4,1].
    val outElements = inputShape.elements.take(fixedDim) + listOf(1) + inputShape.elements.drop(fixedDim)
    return listOf(shapeOf(outElements))
}

internal fun UniLayerFullyConnected.Companion.calcOutShape(
    inputShapes: List<Shape>,
    name: String,
    weightLayout: Layout,
    batchRemoved: Boolean
): List<Shape> {
    shapeRequire(inputShapes.size == 3) {
        "In layer: $name, expecting 3 inputs. Got num of inputs: ${inputShapes.size}"
    }
    // When the batch is kept, its leading dim is dropped before the checks and a single 1 is
    // restored on the output.
    val hasBatch = !batchRemoved
    val inputNoBatch = if (hasBatch) inputShapes.first().elements.drop(1) else inputShapes.first().elements
    val filter = inputShapes[1]
    val bias = inputShapes[2]

    // Only 1D inputs (features) or 3D inputs are accepted. For 3D inputs the last dim is the one
    // matched against the filter's Cin.
    shapeRequire(inputNoBatch.size == 1 || inputNoBatch.size == 3) {
        "In layer: $name, expecting to work only on 1D/3D shape input. Input shape: $inputNoBatch"
    }
    shapeRequire(filter.rank == 2) {
        "In layer: $name, filter should have only 2 dimensions. Filter shape: $filter"
    }
    val filterCout = LayerUtils.filterCout(filter, weightLayout)
    // A bias of length 1 is accepted as well as one entry per output channel.
    shapeRequire((filterCout == bias.elements[0] ||
            bias.elements[0] == 1)) {
        "In layer: $name, filter out channels should be equal to bias out channels. Filter Cout: $filterCout," +
                " bias: ${bias.elements}"
    }
    val input3D = inputNoBatch.size == 3
    val inputIC = if (input3D) inputNoBatch[2] else inputNoBatch[0]
    shapeRequire(inputIC == LayerUtils.filterCin(filter, weightLayout)) {
        "In layer: $name, the number of input channels should be equal in coefficients and input."
    }
    val batchToAdd = List(hasBatch.toInt()) { 1 }
    // The last input dim is replaced by filterCout. Example: batched [1,7,7,64] with Cout 10 gives
    // [1,7,7,10], and unbatched [64] gives [10].
    return if (input3D) listOf(shapeOf(batchToAdd + inputNoBatch.dropLast(1) + filterCout)) else listOf(
        shapeOf(batchToAdd + filterCout)
    )
}

/**
 * take(1) yields an empty list when there are no inputs, where indexing with [0] would throw;
 * PRelu below does the same.
 */
internal fun UniLayerFusedBatchNorm.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> =
    inputShapes.take(1)

internal fun UniLayerGelu.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerIdentity.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

/**
 * Exactly one normalization axis is allowed and it must be the last one, written either as -1 or
 * as rank-1. The shape passes through unchanged.
 */
internal fun UniLayerLayerNorm.Companion.calcOutShape(inputShapes: List<Shape>, name: String, axis: List<Int>): List<Shape> {
    shapeRequire(axis.size == 1 && (axis.first() == -1 || axis.first() == inputShapes.first().rank - 1)) {
        "LayerNorm: $name supports only last axis"
    }
    return listOf(inputShapes.first())
}

/**
 * Divisibility is checked on the first dim, e.g. 32 with 8 groups passes and 30 fails. numGroups
 * must be nonzero, since Int % 0 throws ArithmeticException before the check can report.
 */
internal fun UniLayerGroupNorm.Companion.calcOutShape(inputShapes: List<Shape>, name: String, numGroups: Int): List<Shape> {
    shapeRequire(inputShapes.first().elements.first() % numGroups == 0) {
        "GroupNorm: $name must have the first axis divisible by numGroups"
    }
    return listOf(inputShapes.first())
}

/**
 * The shapes first pass through MatmulUtils.fixShapes. The result is A's first dim by B's last
 * dim, e.g. fixed [3,5] and [5,2] give [3,2], or [1,3,2] when the batch is kept.
 */
internal fun UniLayerMatmul.Companion.calcOutShape(inputShapes: List<Shape>, name: String, batchRemoved: Boolean): List<Shape> {
    val (shapeA, shapeB) = MatmulUtils.fixShapes(inputShapes[0], inputShapes[1])
    val matMulShape: Shape = if (batchRemoved) {
        shapeOf(intArrayOf(shapeA.elements.first(), shapeB.elements.last()))
    } else {
        shapeOf(intArrayOf(1, shapeA.elements.first(), shapeB.elements.last()))
    }
    return listOf(matMulShape)
}

internal fun UniLayerMaxPool.Companion.calcOutShape(
        inputShape: Shape,
        kH: Int,
        kW: Int,
        sH: Int,
        sW: Int,
        pHBefore: Int,
        pHAfter: Int,
        pWBefore: Int,
        pWAfter: Int,
        dataFormat: DataFormat
): List<Shape> {
    val layerCfg = Cfg(kH, kW, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter)
    return poolCalcOutShape(inputShape, dataFormat, layerCfg)
}

internal fun UniLayerMaxPool.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerMaxPool.calcOutShape(
                inputShapes.first(), kH, kW, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter, dataFormat
        )

/**
 * Rank 4 means a leading batch axis: it is stripped before ShapesMath.outShape and restored as 1
 * on the result.
 */
private fun poolCalcOutShape(
        inputShape: Shape,
        dataFormat: DataFormat,
        layerCfg: Cfg
): List<Shape> {
    val hasBatchAxis = inputShape.rank == 4
    val input = if (hasBatchAxis) shapeOf(inputShape.elements.drop(1)) else inputShape
    val outShape = ShapesMath.outShape(input, dataFormat, layerCfg)
    return if (hasBatchAxis) listOf(shapeOf(listOf(1) + outShape.elements)) else listOf(outShape)
}

internal fun UniLayerMax.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

internal fun UniLayerMin.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

internal fun UniLayerMul.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

/**
 * The layer's maxDetections becomes maxTotalSize, the fixed length of every per-detection output.
 */
internal fun UniLayerMultiClassNonMaxSuppression.calcOutShape(inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerMultiClassNonMaxSuppression.calcOutShape(inputShapes, maxDetections, batchRemoved, name)

internal fun UniLayerMultiClassNonMaxSuppression.Companion.calcOutShape(
        inputShapes: List<Shape>, maxTotalSize: Int, batchRemoved: Boolean, name: String
): List<Shape> {
    verifyMultiClassNMSShapes(batchRemoved, inputShapes, name)

    // Five outputs in order: boxes [N,4], then scores, classes and indices [N], then the count
    // [1], each prefixed by 1 when batchRemoved is false. Example: N=100 with batch gives
    // [1,100,4], three × [1,100], and [1,1].
    val batchShape = if (batchRemoved) listOf() else listOf(1)
    val updatedBoxesShape = shapeOf(batchShape + listOf(maxTotalSize, 4))
    val updatedScoresShape = shapeOf(batchShape + maxTotalSize)
    val updatedClassesShape = shapeOf(batchShape + maxTotalSize)
    val indicesShape = shapeOf(batchShape + maxTotalSize)
    val numOfDetections = shapeOf(batchShape + 1)
    return listOf(updatedBoxesShape, updatedScoresShape, updatedClassesShape, indicesShape, numOfDetections)
}

internal fun UniLayerMultiClassNonMaxSuppressionOBB.calcOutShape(inputShapes: List<Shape>, batchRemoved: Boolean) =
        UniLayerMultiClassNonMaxSuppressionOBB.calcOutShape(inputShapes, maxDetections, batchRemoved, name)

internal fun UniLayerMultiClassNonMaxSuppressionOBB.Companion.calcOutShape(
        inputShapes: List<Shape>, maxTotalSize: Int, batchRemoved: Boolean, name: String
): List<Shape> {
    // Same layout as plain NMS, but the fourth output holds angles instead of indices. This order
    // matches the index mapping in MultiClassNonMaxSuppressionObbHandler.forwardPropagate.
    verifyMultiClassNMSObbShapes(batchRemoved, inputShapes, name)

    val batchShape = if (batchRemoved) listOf() else listOf(1)
    val updatedBoxesShape = shapeOf(batchShape + listOf(maxTotalSize, 4))
    val updatedScoresShape = shapeOf(batchShape + maxTotalSize)
    val updatedClassesShape = shapeOf(batchShape + maxTotalSize)
    val updatedAnglesShape = shapeOf(batchShape + maxTotalSize)
    val numOfDetections = shapeOf(batchShape + 1)
    return listOf(
            updatedBoxesShape,
            updatedScoresShape,
            updatedClassesShape,
            updatedAnglesShape,
            numOfDetections
    )
}

internal fun UniLayerNeg.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerOutput.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = emptyList()

/**
 * padList needs one (before, after) pair per input dim. zip stops at the shorter list, so without
 * this size check extra dims would vanish from the output.
 */
internal fun UniLayerPad.calcOutShape(inputShapes: List<Shape>): List<Shape> {
    val inputShape = inputShapes.first()
    shapeRequire(padList.size == inputShape.rank) {
        "In layer: $name, pad list has illegal size, should be exactly as the shape rank. " +
                "instead got pad list: $padList while shape is:$inputShape"
    }
    val outShapeElements = padCalcOutShape(inputShape, padList)
    return listOf(outShapeElements)
}

internal fun padCalcOutShape(inputShape: Shape, padList: List<Pair<Int, Int>>): Shape {
    // Each dim grows by both of its pads, e.g. [4,5] with [(1,1),(0,2)] gives [6,7].
    val elements = inputShape.elements.zip(padList) { e, pad -> e + pad.first + pad.second }
    return shapeOf(elements)
}

internal fun UniLayerPRelu.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes.take(1)

/**
 * Axes are normalized by LayerUtils.getDims. With keepDims each reduced dim becomes 1; otherwise
 * it is removed. Example: [2,3,4] over axis 1 gives [2,1,4] or [2,4].
 */
fun normOrReduceCalcOutShape(inputShapes: List<Shape>, axes: List<Int>, keepDims: Boolean): List<Shape> {
    val inputElements = inputShapes.first().elements
    val dims = LayerUtils.getDims(axes, inputElements.size)
    val outElements: List<Int> = if (keepDims) {
        inputElements.indices.map { i -> if (dims.contains(i)) 1 else inputElements[i] }
    } else {
        // a full reduction still yields a single-element shape
        inputElements.withIndex()
                .filterNot { (i, _) -> dims.contains(i) }
                .map { (_, s) -> s }
                .takeIf { it.isNotEmpty() } ?: listOf(1)
    }
    return listOf(shapeOf(outElements))
}

internal fun UniLayerReduce.calcOutShape(inputShapes: List<Shape>): List<Shape> = normOrReduceCalcOutShape(inputShapes, axes, keepDims)

internal fun UniLayerRelu.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerRelu6.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerReshape.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerReshape.calcOutShape(inputShapes, shape, name)

internal fun UniLayerReshape.Companion.calcOutShape(inputShapes: List<Shape>, shape: Shape, name: String): List<Shape> =
        listOf(calcReshapeOutShape(inputShapes, name, inputShapes.first(), shape))

internal fun UniLayerResize.calcOutShape(inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> =
        UniLayerResize.calcOutShape(inputShapes, height, width, dataFormat, batchRemoved)

internal fun UniLayerResize.Companion.calcOutShape(
        inputShapes: List<Shape>,
        height: Int,
        width: Int,
        dataFormat: DataFormat,
        batchRemoved: Boolean
): List<Shape> {
    // When the batch is kept, the first dim is dropped and later restored as 1. HWC keeps the
    // trailing channel dims, CHW keeps the leading channel dim. Example: HWC [1,8,8,3] resized to
    // 16×16 gives [1,16,16,3].
    val batch = if (batchRemoved) 0 else 1
    val inputNoBatch = inputShapes.first().elements.drop(batch)
    val elements: List<Int> = when (dataFormat) {
        DataFormat.HWC -> listOf(height, width) + inputNoBatch.drop(2)
        DataFormat.CHW -> inputNoBatch.take(1) + listOf(height, width)
    }
    val outShape = shapeOf(List(batch) { 1 } + elements)
    return listOf(outShape)
}

internal fun UniLayerRsqrt.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerSigmoid.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerSlice.Companion.calcOutShape(inputShapes: List<Shape>, name: String, begin: List<Int>, size: List<Int>): List<Shape> {
    shapeRequire(size.isNotEmpty()) {
        "In layer: $name, size list cannot be empty."
    }
    val inputElements = inputShapes.first().elements
    // Output rank equals size.size. An entry of -1 means everything from begin to the end of that
    // dim; other entries must fit within the input. Example: input [10,6], begin [2,1], size
    // [-1,4] gives [8,4].
    val outShape = size.mapIndexed { index, sizeValue ->
        if (sizeValue == -1) {
            inputElements[index] - begin[index]
        } else {
            shapeRequire(begin[index] + size[index] <= inputElements[index]) {
                "In layer: $name, begin + size is bigger than input shape in dim: $index"
            }
            size[index]
        }
    }
    return listOf(shapeOf(outShape))
}

internal fun UniLayerSoftmax.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerSplit.Companion.calcOutShape(inputShapes: List<Shape>, splitDim: Int, numSplit: Int, splitSizes: List<Int>?): List<Shape> {
    val inputElements = inputShapes.first().elements
    val fixedDim = LayerUtils.getDim(splitDim, inputShapes.first().rank)
    shapeRequire((fixedDim in (0 until inputElements.size))) {
        "Split has illegal splitDim: $splitDim (fixed splitDim: $fixedDim), while inShape: ${inputShapes.first()}"
    }
    // numSplit must lie between 0 and the size of the split dim.
    val isRequired = (fixedDim < inputElements.size && numSplit >= 0 && numSplit <= inputElements[fixedDim])
    shapeRequire(isRequired) {
        "Split has illegal numSplit: $numSplit while the inShape element in splitDim is: ${inputElements[fixedDim]}"
    }
    // Explicit splitSizes are used as given. Otherwise the dim is divided with integer division,
    // e.g. 12 in 3 splits gives three 4s. numSplit 0 yields no outputs, because the lambda never
    // runs.
    val splits = splitSizes ?: List(numSplit) { inputElements[fixedDim] / numSplit }
    return splits.map {
        shapeOf(inputElements.take(fixedDim) + listOf(it) + inputElements.drop(fixedDim + 1))
    }
}

internal fun UniLayerSqrt.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerSqueeze.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerSqueeze.calcOutShape(inputShapes, squeezeDims)

internal fun UniLayerSqueeze.Companion.calcOutShape(inputShapes: List<Shape>, squeezeDims: List<Int>): List<Shape> {
    val dims = LayerUtils.getDims(squeezeDims, inputShapes.first().rank)
    val inputShapeElems = inputShapes.first().elements
    // With explicit dims, only listed dims of size 1 are removed; a listed dim of another size
    // stays. With no dims, every size-1 dim is removed. Example: [1,3,1] with [0] gives [3,1], and
    // with none gives [3].
    val outputShape: List<Int> = if (dims.isNotEmpty()) {
        inputShapeElems.filterIndexed { index, dim -> !(dim == 1 && dims.contains(index)) }
    } else {
        inputShapeElems.filter { dim -> dim != 1 }
    }
    // When every dim is squeezed away, the result is [1] rather than an empty shape.
    if (outputShape.isEmpty()) return listOf(shapeOf(intArrayOf(1)))
    return listOf(shapeOf(outputShape))
}

internal fun UniLayerStack.Companion.calcOutShape(inputShapes: List<Shape>, name: String, axis: Int): List<Shape> {
    shapeRequire(inputShapes.isNotEmpty()) {
        "In layer: $name, input shapes list cannot be empty."
    }
    // All inputs must be identical, so the max taken per dim below is just the shared dim.
    shapeRequire(inputShapes.drop(1).all { it == inputShapes.first() }) {
        "Stack layer: $name got mismatch shapes. All the shapes should be the same $inputShapes"
    }
    val dim = LayerUtils.getDirectionalDim(axis, inputShapes.first().rank)
    shapeRequire(dim <= inputShapes.first().rank) {
        "Stack layer: $name got invalid axis value. Axis should be <= shape rank. " +
                "Axis: $dim, shape rank: ${inputShapes.first().rank} "
    }
    val numInputs = inputShapes.size
    // The input count is inserted at the axis, which may equal the rank to append at the end.
    // Example: three [2,4] inputs on axis 1 give [2,3,4].
    val outputShapeBeforeAxis = (0 until dim).map { d -> inputShapes.maxOfOrNull { it.elements[d] } ?: 0 }
    val outputShapeAfterAxis =
            (dim until inputShapes.first().rank).map { d -> inputShapes.maxOfOrNull { it.elements[d] } ?: 0 }
    return listOf(shapeOf(outputShapeBeforeAxis + numInputs + outputShapeAfterAxis))
}

internal fun UniLayerStrideSlice.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerStrideSlice.calcOutShapes(inputShapes, name, begin, end, stride, beginMask, endMask, ellipsisMask, newAxisMask, shrinkAxisMask)

internal fun UniLayerStrideSlice.Companion.calcOutShapes(
        inputShapes: List<Shape>,
        name: String,
        begin: List<Int>,
        end: List<Int>,
        stride: List<Int>,
        beginMask: Int,
        endMask: Int,
        ellipsisMask: Int,
        newAxisMask: Int,
        shrinkAxisMask: Int,
): List<Shape> {
    val begins = effectiveBegins(
            inputShapes, name, begin, end, stride, beginMask, endMask, ellipsisMask, newAxisMask,
            shrinkAxisMask
    )
    val ends = effectiveEnds(
            inputShapes, name, begin, end, stride, beginMask, endMask, ellipsisMask, newAxisMask,
            shrinkAxisMask
    )
    // Each output dim is ceil((end - begin) / stride) over the effective indices, e.g. begin 1,
    // end 8, stride 3 gives ceil(7/3) = 3. Every dim must come out positive.
    val outElements = (begins zip ends).mapIndexed { i, (realBeginIndex, realEndIndex) ->
        ceil((realEndIndex - realBeginIndex).toDouble() / stride[i]).toInt()
    }
    shapeRequire(outElements.all { it > 0 }) {
        "In layer: $name, result cannot include negative dims. 'End' should be bigger than 'begin' in each axis."
    }
    return listOf(shapeOf(outElements))
}

internal fun UniLayerStrideSlice.effectiveBegins(inputShapes: List<Shape>) =
        UniLayerStrideSlice.effectiveBegins(
                inputShapes,
                name,
                begin,
                end,
                stride,
                beginMask,
                endMask,
                ellipsisMask,
                newAxisMask,
                shrinkAxisMask
        )

/**
 * endMask has a default because this function never reads it; effectiveEnds likewise defaults
 * beginMask.
 */
internal fun UniLayerStrideSlice.Companion.effectiveBegins(
        inputShapes: List<Shape>,
        name: String,
        begin: List<Int>,
        end: List<Int>,
        stride: List<Int>,
        beginMask: Int,
        endMask: Int = 0,
        ellipsisMask: Int,
        newAxisMask: Int,
        shrinkAxisMask: Int,
): List<Int> {
    val inputShape = inputShapes.first()
    // Ellipsis, new-axis and shrink masks are not supported: the first nonzero one fails the
    // check, and its value is shown in the message.
    listOf(ellipsisMask, newAxisMask, shrinkAxisMask).firstOrNull { it != 0 }.let { invalidVal ->
        shapeRequire(invalidVal == null) { "$invalidVal should be 0" }
    }
    shapeRequire((begin.size <= inputShape.rank) && (begin.size == end.size) && (end.size == stride.size)) {
        "In layer: $name, begin, end, and stride lists must have the same size. " +
                "Begin size: ${begin.size}, End side: ${end.size}, Stride size: ${stride.size}"
    }
    // The mask's binary string is padded to the rank and reversed so that character i is bit i for
    // dim i. Example: beginMask 2 on rank 3 gives "010", so dim 1 is masked. A masked dim starts
    // at 0 for a positive stride, or at the last index for a negative one.
    val beginMaskReversed = Integer.toBinaryString(beginMask).padStart(inputShape.rank, '0').reversed()
    return inputShape.elements.indices.map { i ->
        when {
            beginMaskReversed[i] == '1' -> {
                if (stride[i] > 0) 0 else inputShape.elements[i] - 1
            }

            // A negative begin counts from the end: -2 on a dim of 5 gives 3.
            begin[i] < 0 -> {
                begin[i] + inputShape.elements[i]
            }

            else -> {
                begin[i]
            }
        }
    }
}

internal fun UniLayerStrideSlice.effectiveEnds(inputShapes: List<Shape>) =
        UniLayerStrideSlice.effectiveEnds(
                inputShapes, name, begin, end, stride, beginMask, endMask, ellipsisMask, newAxisMask,
                shrinkAxisMask
        )

internal fun UniLayerStrideSlice.Companion.effectiveEnds(
        inputShapes: List<Shape>,
        name: String,
        begin: List<Int>,
        end: List<Int>,
        stride: List<Int>,
        beginMask: Int = 0,
        endMask: Int,
        ellipsisMask: Int,
        newAxisMask: Int,
        shrinkAxisMask: Int
): List<Int> {
    val inputShape = inputShapes.first()
    val inputRank = inputShape.rank
    listOf(ellipsisMask, newAxisMask, shrinkAxisMask).firstOrNull { it != 0 }.let { invalidVal ->
        shapeRequire(invalidVal == null) { "$invalidVal should be 0" }
    }
    shapeRequire((begin.size <= inputShape.rank) && (begin.size == end.size) && (end.size == stride.size)) {
        "In layer: $name, begin, end, and stride lists must have the same size. " +
                "Begin size: ${begin.size}, End side: ${end.size}, Stride size: ${stride.size}"
    }

    val endMaskReversed = Integer.toBinaryString(endMask).padStart(inputRank, '0').reversed()

    return inputShape.elements.indices.map { i ->
        when {
            endMaskReversed[i] == '1' -> {
                // A masked end is the dim size for a positive stride, or -1 for a negative one, so
                // a backward slice runs through index 0.
                if (stride[i] > 0) inputShape.elements[i] else -1
            }

            // A negative end wraps the same way: -1 on a dim of 5 gives 4.
            end[i] < 0 -> {
                end[i] + inputShape.elements[i]
            }

            else -> {
                end[i]
            }
        }
    }
}

internal fun UniLayerSub.calcOutShape(inputShapes: List<Shape>): List<Shape> = calcShapeWithBroadcast(name, inputShapes)

internal fun UniLayerSwish.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerHardSwish.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerHardSigmoid.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerTanh.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerSin.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerCos.Companion.calcOutShape(inputShapes: List<Shape>): List<Shape> = inputShapes

internal fun UniLayerTopK.Companion.calcOutShape(inputShapes: List<Shape>, k: Int): List<Shape> {
    // Both outputs share one shape, the input with its last dim replaced by k, e.g. [2,10] with k
    // 3 gives [2,3].
    val outShape = shapeOf(inputShapes.first().elements.dropLast(1) + listOf(k))
    return listOf(outShape, outShape)
}

internal fun UniLayerTopK.calcOutShape(inputShapes: List<Shape>) = UniLayerTopK.calcOutShape(inputShapes, k)

internal fun UniLayerTopKGather.calcOutShape(inputShapes: List<Shape>): List<Shape> {
    shapeRequire(inputShapes.size == 2) {
        "TopKGather: $name should include 2 inputs."
    }
    return UniLayerTopKGather.calcOutShape(inputShapes, axis)
}

internal fun UniLayerTopKGather.Companion.calcOutShape(inputShapes: List<Shape>, axis: Int): List<Shape> {
    val firstInput = inputShapes[0]
    val secondInput = inputShapes[1]
    shapeRequire((firstInput.rank == secondInput.rank)) {
        "TopKGather: indices and input should have equal rank"
    }
    val dim = LayerUtils.getDim(axis, inputShapes.first().rank)
    // The two inputs must match in rank and, as the message states, in every dim except the axis.
    // The output takes the second input's shape, e.g. [4,10] and [4,3] on axis 1 give [4,3].
    val inputWithoutAxis = without(firstInput.elements, listOf(dim))
    val indicesWithoutAxis = without(secondInput.elements, listOf(dim))
    shapeRequire((inputWithoutAxis == indicesWithoutAxis)) {
        "TopKGather: indices and input should be equal in all dims but axis"
    }
    return listOf(secondInput)
}

/**
 * Picks dims of the first shape by index, e.g. [2,3,4] with [2,0,1] gives [4,2,3]. Unlike the
 * Transpose companion, it performs no validation.
 */
internal fun List<Shape>.transposeShape(axisSelect: List<Int>): List<Shape> {
    val elements = axisSelect.map { first().elements[it] }
    return listOf(shapeOf(elements))
}

internal fun UniLayerTranspose.calcOutShape(inputShapes: List<Shape>): List<Shape> =
        UniLayerTranspose.calcOutShape(inputShapes, axisSelect, name)

internal fun UniLayerTranspose.Companion.calcOutShape(
        inputShapes: List<Shape>,
        axisSelect: List<Int>, name: String
): List<Shape> {
    // axisSelect must be a permutation of 0 until its own size: no duplicates and no out-of-range
    // values.
    shapeRequire(axisSelect.size == axisSelect.distinct().size) {
        "In layer: $name, axis select contains duplicate values: $axisSelect"
    }
    shapeRequire(axisSelect.all { it in axisSelect.indices }) {
        "In layer: $name, axis select is not a legal permutation: $axisSelect. " +
                "Expecting values in the range of 0..${axisSelect.size - 1}"
    }
    val elements = axisSelect.map { inputShapes.first().elements[it] }
    return listOf(shapeOf(elements))
}

internal fun UniLayerUnstack.Companion.calcOutShape(
        inputShapes: List<Shape>,
        name: String,
        axis: Int,
        batchRemoved: Boolean
): List<Shape> {
    val inputShape = inputShapes.first()
    val fixedDim = LayerUtils.getDim(axis, inputShape.rank)
    val batchSize = (!batchRemoved).toInt()

    // When a batch is present, the lower bound becomes 1, so unstacking along the batch axis is
    // rejected.
    val dimRequirement = fixedDim < inputShape.rank && fixedDim >= batchSize
    shapeRequire(dimRequirement) {
        "Unstack layer: $name got illegal axis: $axis (fixed axis: $fixedDim while shape is: $inputShape"
    }
    val dimSize = inputShape.elements[fixedDim]
    // One output per entry along the axis, each being the input with reduceDim applied there; a
    // size-0 axis yields an empty list.
    return List(dimSize) { inputShape.reduceDim(fixedDim) }
}

internal fun UniLayerUpSampling2D.Companion.calcOutShape(
        inputShapes: List<Shape>,
        h: Int,
        w: Int,
        dataFormat: DataFormat,
        hasBatch: Boolean
): List<Shape> {
    // Same format handling as Resize, but driven by hasBatch instead of batchRemoved, e.g. CHW
    // [16,8,8] to 32×32 gives [16,32,32].
    val inputNoBatch = if (hasBatch) inputShapes.first().elements.drop(1) else inputShapes.first().elements
    val elements: List<Int> = when (dataFormat) {
        DataFormat.HWC -> listOf(h, w) + inputNoBatch.drop(2)
        DataFormat.CHW -> inputNoBatch.take(1) + listOf(h, w)
    }
    val outShape = if (hasBatch) shapeOf(listOf(1) + elements) else shapeOf(elements)
    return listOf(outShape)
}

internal fun UniLayerUpSampling2D.calcOutShape(inputShapes: List<Shape>): List<Shape> {
    shapeRequire(method == ResizeMethod.BILINEAR) {
        "In layer: $name, expected resize method to be ${ResizeMethod.BILINEAR}, got $method instead."
    }
    // Only bilinear resizing is accepted. The output is height and width followed by the input
    // dims from index 2 onward.
    val outShapeElements = listOf(height, width) + inputShapes.first().elements.drop(2)
    return listOf(shapeOf(outShapeElements))
}

/**
 * Requires exactly two inputs whose dims, after equalizing the ranks, are pairwise equal or 1.
 */
private fun calcShapeWithBroadcastVerify(uniLayerName: String, inputShapes: List<Shape>) {
    shapeRequire(inputShapes.size == 2) {
        "In layer: $uniLayerName" +
            ", expecting exactly 2 inputs for shape calculation but input size is: ${inputShapes.size}"
    }
    val (firstShape, secondShape) = ShapesMath.equalShapeRanks(inputShapes[0], inputShapes[1])

    // Example: [4,1,3] with [4,5,3] passes, while [4,2] with [4,3] fails.
    val compatible = (firstShape.elements zip secondShape.elements).all { (d1, d2) -> d1 == 1 || d2 == 1 || d1 == d2 }
    shapeRequire(compatible) {
        "In layer: $uniLayerName, input shapes ${inputShapes[0]} and ${inputShapes[1]} are not compatible."
    }
}

/**
 * Three checks in order: the axis lies within every rank, all ranks are equal, and the shapes
 * match once reduceDim is applied at the axis, so only the concatenated dim may differ.
 */
private fun verifyShapesForConcat(inputShapes: List<Shape>, fixedAxis: Int, name: String, axis: Int) {
    val incompatibleShapes = inputShapes.filter { fixedAxis >= it.rank }
    shapeRequire(incompatibleShapes.isEmpty()) {
        "In layer: $name, axis should be in range of shapes rank. Axis: $fixedAxis, incompatible shapes: $incompatibleShapes"
    }

    val sameRanks = inputShapes.drop(1).all { inputShapes.first().rank == it.rank }
    shapeRequire(sameRanks){
        "In layer: $name, cannot append non coherent shape ranks: $inputShapes"
    }

    val shapes = inputShapes.map { it.reduceDim(fixedAxis) }
    val sameReducedShapes = shapes.drop(1).all { shapes[0] == it }
    shapeRequire(sameReducedShapes){
        "In layer : $name, shapes must be identical in all dims except the dim on which " +
                "the concatenation operation is performed: axis: $axis. in shapes: $inputShapes"
    }
}

/**
 * Spatial dims come from ShapesMath.outShape and the channel dim is set to filterCo: HWC keeps the
 * first two dims, CHW keeps the last two.
 */
private fun calcConv2DOutShape(layerCfg: Cfg, filterCo: Int, input: Shape, dataFormat: DataFormat): Shape {
    val outShapeConsideredCfg = ShapesMath.outShape(input, dataFormat, layerCfg)

    val outShapeElements: List<Int> = when (dataFormat) {
        DataFormat.HWC -> outShapeConsideredCfg.elements.take(2) + listOf(filterCo)
        DataFormat.CHW -> listOf(filterCo) + outShapeConsideredCfg.elements.drop(1)
    }
    return shapeOf(outShapeElements)
}

private fun verifyShapes(filter: Shape, name: String) {
    shapeRequire((filter.rank == 4)) {
        "In layer: $name, expecting filter to have 4 dims, instead got: ${filter.rank}."
    }
}

/**
 * Output shape of a transposed 2D convolution for an input shape without a batch axis.
 */
private fun calcOutConv2DTShape(
        dataFormat: DataFormat,
        conv2dTCfg: Cfg,
        filter: Shape,
        weightsLayout: Layout,
        outputPHAfter: Int,
        outputPWAfter: Int,
        name: String,
        inputShape: Shape
): Shape {
    verifyShapes(filter, name)
    // The input is first reshaped by calcTransformedShape under the transpose config, then run
    // through the ordinary output-shape math with toCfg2D. The channel dim is then set to the
    // filter's Cout.
    val transformedInputShape = ShapesMath.calcTransformedShape(inputShape, dataFormat, conv2dTCfg)
    val takeArgsIntoConsideration =
            ShapesMath.outShape(transformedInputShape, dataFormat, with(Conv2dUtils) { conv2dTCfg.toCfg2D() })
    val cOut = LayerUtils.filterCout(filter, weightsLayout)
    val beforeOutputPad: List<Int> = when (dataFormat) {
        DataFormat.HWC -> takeArgsIntoConsideration.elements.take(2) + cOut
        DataFormat.CHW -> listOf(cOut) + takeArgsIntoConsideration.elements.takeLast(2)
    }
    return if (outputPHAfter == 0 && outputPWAfter == 0) {
        shapeOf(beforeOutputPad)
    } else {
        // applies padding after the 2d transpose in same format
        val padList: List<Pair<Int, Int>> = when (dataFormat) {
            // Output padding is added only after height and width, and the channel dim gets none,
            // e.g. HWC [8,8,16] with 1 and 1 gives [9,9,16].
            DataFormat.HWC -> listOf(0 to outputPHAfter, 0 to outputPWAfter, 0 to 0)
            DataFormat.CHW -> listOf(0 to 0, 0 to outputPHAfter, 0 to outputPWAfter)
        }
        val padShape = shapeOf(beforeOutputPad)
        padCalcOutShape(padShape, padList)
    }
}

private fun verifyMatmulShape(batchRemoved: Boolean, inputShapes: List<Shape>, name: String) {
    val batchSize = (!batchRemoved).toInt()
    val inputShape1 = inputShapes.first().elements.drop(batchSize)
    val inputShape2 = inputShapes[1].elements.drop(batchSize)

    shapeRequire(inputShape1.size == 2 && inputShape2.size == 2) {
        "Matmul layer: $name, got illegal input dims: $inputShapes. " +
                "expected 2D only"
    }

    shapeRequire((inputShape1.last() == inputShape2.first())) {
        "Matmul layer: $name, got incompatible input dims: $inputShapes. " +
                "Last dim of first shape should be equal to first dim of the second shape."
    }
}

private fun verifyMultiClassNMSShapes(batchRemoved: Boolean, inputShapes: List<Shape>, name: String) {
    val batchSize = (!batchRemoved).toInt()
    // After dropping a batch dim, boxes must be rank 3 with last dim 4 and scores rank 2, both
    // with the same first dim, e.g. boxes [100,1,4] with scores [100,80].
    val boxesShapeElements = inputShapes.first().elements.drop(batchSize)
    val scoresShapeElements = inputShapes[1].elements.drop(batchSize)
    shapeRequire((boxesShapeElements.size == 3)) {
        "In layer: $name, boxes shape expected to have 3 dimensions, instead got: $boxesShapeElements"
    }
    shapeRequire((scoresShapeElements.size == 2)) {
        "In layer: $name, scores shape expected to have 2 dimensions, instead got: $scoresShapeElements"
    }
    shapeRequire((boxesShapeElements.first() == scoresShapeElements.first())) {
        "In layer: $name, scores shape 1st dim and boxes shape 1st dim expected to be equal, " +
                "instead, scores shape 1st dim: ${scoresShapeElements.first()}, boxes shape 1st dim: ${boxesShapeElements.first()}"
    }
    shapeRequire((boxesShapeElements[2] == 4)) {
        "In layer: $name, boxes shape 3rd dim is expected to be equal 4, " +
                "instead got: $boxesShapeElements"
    }
}

private fun verifyMultiClassNMSObbShapes(batchRemoved: Boolean, inputShapes: List<Shape>, name: String) {
    val batchSize = (!batchRemoved).toInt()
    val boxesShapeElements = inputShapes.first().elements.drop(batchSize)
    val scoresShapeElements = inputShapes[1].elements.drop(batchSize)
    // Same checks as plain NMS, plus angles must be rank 2 and share the first dim with boxes and
    // scores.
    val anglesShapeElements = inputShapes[2].elements.drop(batchSize)
    shapeRequire((boxesShapeElements.size == 3)) {
        "In layer: $name, boxes shape expected to have 3 dimensions, instead got: $boxesShapeElements"
    }
    shapeRequire((scoresShapeElements.size == 2)) {
        "In layer: $name, scores shape expected to have 2 dimensions, instead got: $scoresShapeElements"
    }
    shapeRequire((anglesShapeElements.size == 2)) {
        "In layer: $name, angles shape expected to have 2 dimensions, instead got: $anglesShapeElements"
    }
    shapeRequire((boxesShapeElements.first() == scoresShapeElements.first() &&
            (boxesShapeElements.first() == anglesShapeElements.first()))) {
        "In layer: $name, scores shape 1st dim, boxes shape 1st dim and angles shape 1st expected to be equal, " +
                "instead, scores shape 1st dim: ${scoresShapeElements.first()}, boxes shape 1st dim: ${boxesShapeElements.first()}," +
                "angles shape 1st dim: ${anglesShapeElements.first()}"
    }
    shapeRequire((boxesShapeElements[2] == 4)) {
        "In layer: $name, boxes shape 3rd dim is expected to be equal 4, " +
                "instead got: $boxesShapeElements"
    }
}

private fun calcReshapeOutShape(inputShapes: List<Shape>, name: String, original: Shape, reshape: Shape): Shape {
    // A target equal to EmptyShape yields [1] without any product check.
    if (reshape == EmptyShape) return shapeOf(intArrayOf(1))

    val inferred = reshape.map { r ->
        if (r == -1) {
            // A -1 entry becomes the input product divided by the product of the other entries,
            // e.g. [2,3,4] to [4,-1] gives [4,6]. A target made only of -1 falls back to a divisor
            // of 1. The product check below then confirms the element count.
            val prod = reshape.filter { it != -1 }.reduceOrNull { acc, dim -> acc * dim } ?: 1
            original.product() / prod
        } else r
    }
    val outShape = shapeOf(inferred, true)

    shapeRequire(inputShapes.first().product() == outShape.product()) {
        "In layer: $name, product of input shape: ${inputShapes.first()} " +
                "is not equal to product of output shape: $outShape."
    }
    return outShape
}
