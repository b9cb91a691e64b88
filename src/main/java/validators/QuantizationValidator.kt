/*
 * Rejects graphs whose quantized output ranges are not symmetric about zero, together with the
 * check in ValidateConstValues. asComponent runs as a pipeline step. At high validation level it
 * may first write a per-op CSV of quantization coverage. It then gathers messages from both checks
 * and throws if there are any, otherwise returning the graph unchanged. The power-of-two helpers
 * test a range's ends against rounded powers of two.
 */
package validators

import conversion.Component
import conversion.TaskConvertNetConfig
import conversion.ValidationLevel
import conversion.fe.FeComponent
import executable.NnGraphComponentExecutor
import graph.NnGraph
import k_common.join
import sdsplogger.ErrorCode
import sdsplogger.SdspFailException
import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.accuracy.QtypePerAxis
import uni.model.model.accuracy.QtypePerElement
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

object QuantizationValidator {
    fun verifyValidQuantizations(graph: NnGraph): List<String> {
        val quantizedLayers: Map<UniLayer, List<Dtype>> = graph.nodes
            .filter { it !is UniLayerConst}
            .filter { it.outDtypes.isNotEmpty() }
            .associateWith { //list of non dfloat quantizations
                it.outDtypes.filterNot { it is Dfloat }
            }

        // At most three bad ranges are quoted per layer. Layers whose ranges are all symmetric
        // yield null and are dropped, so an empty list means the graph passes.
        return quantizedLayers.keys.mapNotNull { layer ->
            val nonPow2: List<MinMaxOpenEnded> = getInvalidMinMaxes(layer.outDtypes).take(3)
            if(nonPow2.isNotEmpty())
                "The quantization in layer: ${layer.name} is not compliant, ${nonPow2.toString()} "
            else null
        }
    }

    fun asComponent(cfg: TaskConvertNetConfig, desc: FeComponent): Component = object : NnGraphComponentExecutor<FeComponent>(desc) {

        override fun execute(source: NnGraph): NnGraph {
            if (cfg.validationLevel() >= ValidationLevel.HIGH) {
                if (cfg.createGraphVis()) {
                    // Each row holds net name, op, coverage label, count of nodes with at least
                    // one non-Dfloat output, and count of the rest; e.g. 5 nodes with 2 quantized
                    // give SOME QUANTIZED,2, 3.
                    val ops = source.nodes.groupBy { it.op }.map { (opType, nodes) ->
                        val quantized = nodes.count{ it.outDtypes.any { it !is Dfloat}  }

                        val isAllQuantized = when {
                            quantized == 0 -> "NONE QUANTIZED"
                            quantized == nodes.size -> "ALL QUANTIZED"
                            else -> "SOME QUANTIZED"
                        }

                        "${cfg.netName()},${opType},$isAllQuantized,$quantized, ${nodes.size - quantized} "
                    }

                    val gv = cfg.outputDir().join("unquantized_layers_${cfg.netName()}.csv")
                    cfg.outputDir().mkdirs()
                    gv.writeText(ops.joinToString(separator = "\n"))
                }
            }
            val ret1 = verifyValidQuantizations(source)
            val ret2 = ValidateConstValues.verifyLegalConstValues(source)
            val ret = ret1 + ret2

                if (ret.isNotEmpty())
                    throw SdspFailException(ErrorCode.of(1, null), ret.toString())
            return source
        }
    }


    private fun getInvalidMinMaxes(dTypes: List<Dtype>): List<MinMaxOpenEnded> =
        dTypes.flatMap { getInvalidMinMaxes(it) }

    private fun getInvalidMinMaxes(dType: Dtype): List<MinMaxOpenEnded> = when (dType) {
        is QtypePerTensor -> if(!isValidMinMaxSymmetric(dType.minMax)) listOf(dType.minMax) else emptyList()
        is QtypePerAxis -> dType.minMaxes.filterNot { isValidMinMaxSymmetric(it) }
        is QtypePerElement -> dType.minMaxes.filterNot { isValidMinMaxSymmetric(it) }
        else -> emptyList() //Dfloat and any other dtypes
    }

    /**
     * Rejects at once when the original min is nonzero and the rounded ends differ in power of
     * two. Otherwise it checks the original ends against a step of the rounded range.
     */
    private fun isValidRange(nBits: Int,rotatedMinMax: MinMaxOpenEnded, originalMinMax: MinMaxOpenEnded): Boolean {
        val qStep = calcQstep(nBits, rotatedMinMax)
        return if(originalMinMax.min != 0f && !samePowerOfTwo(rotatedMinMax.min, rotatedMinMax.max)) false else
            isValidMinMax(rotatedMinMax.min,rotatedMinMax.max, originalMinMax, qStep)
    }

    /**
     * A negative min must mirror max exactly, e.g. [-4, 4] passes and [-4, 3] fails; a
     * non-negative min must be exactly zero, so [0, 5] passes but [1, 5] fails.
     */
    private fun isValidMinMaxSymmetric(minMax: MinMaxOpenEnded) = if (minMax.min < 0) minMax.min == -minMax.max else minMax.min == 0f

    /**
     * Accepts if rounding away from or toward zero works. E.g. 8 bits, [-4, 3.99]: UP keeps -4 and
     * lifts 3.99 to 4, qStep is 8/256 = 0.03125, and both ends fall inside their windows.
     */
    fun isValidMinMaxPow2(nBits: Int, minMax: MinMaxOpenEnded): Boolean{
        val rotatedMinMax1 = getRoundedMinMax(minMax, RoundDirection.UP)
        val isValid1 = isValidRange(nBits, rotatedMinMax1, minMax)

        val rotatedMinMax2 = getRoundedMinMax(minMax, RoundDirection.DOWN)
        val isValid2 = isValidRange(nBits, rotatedMinMax2, minMax)
        return isValid1 || isValid2
    }

    private fun getRoundedMinMax(minMax: MinMaxOpenEnded ,roundDirection: RoundDirection) : MinMaxOpenEnded {
        // Ends already zero or a power of two are kept, which keeps zero out of the log in
        // roundToPow2.
        val minRotated = if (!isZeroOrPowerOfTwo(minMax.min)) roundToPow2(minMax.min, roundDirection) else minMax.min
        val maxRotated = if (!isZeroOrPowerOfTwo(minMax.max)) roundToPow2(minMax.max, roundDirection) else minMax.max
        return MinMaxOpenEnded(minRotated, maxRotated)
    }

    private fun isValidMinMax(minPow2: Float,maxPow2: Float, minMax: MinMaxOpenEnded, qStep: Float): Boolean {
        // The max may sit up to two steps below its rounded value but only one above, while the
        // min gets one step either side.
        val upperRange = (maxPow2 - 2 * qStep)..(maxPow2 + qStep)
        val lowerRange = (minPow2 - qStep)..(minPow2 + qStep)
        return minMax.min in lowerRange && minMax.max in upperRange
    }

    private fun calcQstep(nBits: Int, minMax: MinMaxOpenEnded): Float = range(minMax)/ 2.0.pow(nBits).toFloat()
    private fun range(minMax: MinMaxOpenEnded): Float = minMax.max - minMax.min

    fun isZeroOrPowerOfTwo(x: Float): Boolean {
        if (x == 0f)
            return true
        val xAbs = if (x < 0f) { (x * -1) } else { x }

        // A magnitude counts as a power of two when its base-2 log is within 1e-5 of an integer,
        // e.g. 0.5 gives -1 and passes, 3 gives about 1.585 and fails.
        val exp = (Math.log(xAbs.toDouble()) / Math.log(2.0)).toFloat()
        return abs(exp - exp.roundToInt()) < 1e-5f
    }

    fun roundToPow2(x:Float, roundDirection: RoundDirection):Float {
        val abs = if (x < 0f) {(x * -1) } else { x }
        val res = when (roundDirection) {
            // Rounding acts on the magnitude and the sign is restored afterwards, so for -3 UP
            // gives -4 and DOWN gives -2.
            RoundDirection.UP -> 2.0.pow(ceil(log2(abs)).toInt()).toFloat()
            RoundDirection.DOWN -> 2.0.pow(floor(log2(abs)).toInt()).toFloat()
        }

        return if (x < 0f) res * -1 else res
    }

    fun samePowerOfTwo(a: Float, b: Float): Boolean {
        if (isZeroOrPowerOfTwo(a) && isZeroOrPowerOfTwo(b) ){
            val log2op1: Float = log2(abs(a))
            val log2op2: Float = log2(abs(b))
            // Only exponents of the magnitudes are compared, so -4 and 4 match.
            return (log2op1 == log2op2)
        }
        return false
    }
}
