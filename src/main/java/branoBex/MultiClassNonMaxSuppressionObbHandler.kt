/*
 * Supplies shape and dtype rules for the oriented-box multi-class NMS layer. Output shapes come
 * from the layer's own calcOutShape. forwardPropagate maps each of the five output indices either
 * to an input dtype or to a fixed signed 16-bit type.
 */
package branoBex

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppressionOBB
import uni_extensions.common.QuantUtilsKotlin

data object MultiClassNonMaxSuppressionObbHandler : BranoBexHandlerBase<UniLayerMultiClassNonMaxSuppressionOBB> {
    override fun calculateOutShape(
        layer: UniLayerMultiClassNonMaxSuppressionOBB,
        inputShapes: List<Shape>,
        batchRemoved: Boolean,
    ) = layer.calcOutShape(inputShapes, batchRemoved)

    override val isForwardPropagatable = true
    override val isKeepingValuesAndTypes = true

    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        fun boxesIdx() = 0
        fun scoresIdx() = 1
        fun classesIdx() = 2
        fun anglesIdx() = 3
        fun nDetectionsIdx() = 4

        // Exactly three input dtypes are required. Outputs 0, 1 and 3 reuse input dtypes 0, 1 and
        // 2, so the angles keep their input type. Classes and the detection count become signed
        // 16-bit.
        shouldEqual(inTypes.size, 3) orFail {
            "Expecting NMS OBB to have 3 inputs (boxes, scores, angles) $layer"
        }
        return when (outputIndex) {
            boxesIdx() -> inTypes[0]
            scoresIdx() -> inTypes[1]
            classesIdx() -> QuantUtilsKotlin.signedInt16
            anglesIdx() -> inTypes[2]

            nDetectionsIdx() -> QuantUtilsKotlin.signedInt16

            else -> ErrorCode.GeneralError.fail("NMS OBB can have at most 5 outputs. Get $outputIndex")
        }
    }
}
