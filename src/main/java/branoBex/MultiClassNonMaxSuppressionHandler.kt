/*
 * Describes multi-class non-max-suppression layers, whose shapes come from the layer and take
 * batchRemoved into account. forwardPropagate gives each of the five outputs a dtype derived from
 * the two input dtypes.
 */
package branoBex

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppression
import uni_extensions.common.QuantUtilsKotlin

data object MultiClassNonMaxSuppressionHandler : BranoBexHandlerBase<UniLayerMultiClassNonMaxSuppression> {
    override fun calculateOutShape(
        layer: UniLayerMultiClassNonMaxSuppression,
        inputShapes: List<Shape>,
        batchRemoved: Boolean
    ) = layer.calcOutShape(inputShapes, batchRemoved)
    override val isForwardPropagatable: Boolean
        get() = true
    override val isKeepingValuesAndTypes: Boolean
        get() = true

    /**
     * Boxes and scores reuse the dtypes of inputs 0 and 1, and the other outputs get fixed
     * QuantUtilsKotlin types. For example, outputIndex 3 yields signedInt32 whatever the inputs
     * are.
     */
    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, layer: UniLayer): Dtype {
        // Output order: boxes, scores, classes, indices, number of detections
        val boxesIdx = 0
        val scoresIdx = 1
        val classesIdx = 2
        val indicesIdx = 3
        val nDetectionsIdx = 4
        // The check runs before dispatch, so a layer without exactly two inputs fails even when a
        // fixed-type output is requested.
        orFail(shouldEqual(inTypes.size, 2)){ "Expecting NMS to have 2 inputs (boxes, scores) $layer" }
        // Any index outside 0 to 4 fails with a general error.
        return when(outputIndex){
            boxesIdx -> inTypes[0]
            scoresIdx -> inTypes[1]
            classesIdx -> QuantUtilsKotlin.signedInt16
            indicesIdx -> QuantUtilsKotlin.signedInt32
            nDetectionsIdx -> QuantUtilsKotlin.signedInt16
            else -> ErrorCode.GeneralError.fail("NMS can have at most 5 outputs. Get $outputIndex")
        }
    }
}
