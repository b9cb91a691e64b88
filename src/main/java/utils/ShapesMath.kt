package utils

import branoBex.DataFormatRules
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.shapeOf
import kotlin.math.ceil
import kotlin.math.max

/** Services for Shapes used during FEature extraction. */
object ShapesMath {

    /**
     * Equalizes the ranks of two shapes. If one Shape has lower rank than the other, then that shape
     * is stretched on the left to the higher rank:
     * ```
     * equalShapeRanks([a], [a, b]) => ([1, a], [a, b])
     * ```
     */
    fun equalShapeRanks(first: Shape, second: Shape): Pair<Shape, Shape> {
        val maxRank = max(first.rank, second.rank)
        val s1 = first.stretchLeft(maxRank)
        val s2 = second.stretchLeft(maxRank)
        return s1 to s2
    }

    /**
     * calculates the effective out shape of convolutional layers with non-one stride and dilates filters
     *
     * @param input the input shape
     * @param dataFormat the format of the data
     * @param cfg filtering and padding configuration
     */
    fun outShape(input: Shape, dataFormat: DataFormat, cfg: Cfg): Shape {
        // Dilation and stride cannot both exceed one: either both rates are 1 or both strides are
        // 1, otherwise this throws.
        return if ((cfg.rate0 == 1 && cfg.rate1 == 1) || (cfg.sH == 1 && cfg.sW == 1)) {
            // Filters with a dilation rate greater than one are treated as expanded sized filters.
            val k0 = cfg.kH + (cfg.kH - 1) * (cfg.rate0 - 1)
            // A dilated filter spans more input. For example, kW = 3 with rate1 = 2 gives 3 + 2 *
            // 1 = 5.
            val k1 = cfg.kW + (cfg.kW - 1) * (cfg.rate1 - 1)
            outShape(input, dataFormat, k0, k1, cfg.sH, cfg.sW, cfg.pHBefore, cfg.pHAfter, cfg.pWBefore, cfg.pWAfter)
        } else {
            throw IllegalArgumentException("conv2d with dilation != 1 and stride != 1 is not supported!, got (rate0 = ${cfg.rate0}, rate1 = ${cfg.rate1}, s0 = ${cfg.sH}, sw = ${cfg.sW})")
        }
    }

    /** Calculate the effective input shape of a transformed conv layer. */
    fun calcTransformedShape(inputShape: Shape, dataFormat: DataFormat, cfg: Cfg): Shape {
        // This inverts the stride. For example, a size of 4 with stride 2 becomes 2 * 3 + 1 = 7.
        fun transform(ds: Int, s: Int): Int = (s * (ds - 1)) + 1
        val indexOfH = DataFormatRules.hIdx(dataFormat)
        val indexOfW = DataFormatRules.wIdx(dataFormat)
        val h = transform(inputShape.elements[indexOfH], cfg.sH)
        val w = transform(inputShape.elements[indexOfW], cfg.sW)
        // The result holds only [h, w], and the private outShape recognises that rank-2 form.
        return shapeOf(listOf(h) + listOf(w))
    }

    private fun outShape(
        input: Shape,
        dataFormat: DataFormat,
        k0: Int,
        k1: Int,
        s0: Int,
        s1: Int,
        p00: Int,
        p01: Int,
        p10: Int,
        p11: Int
    ): Shape {
        require(input.rank >= 2) { "Expecting that input size (${input.rank}) >= 2" }

        // A rank-2 input is read as [h, w] whatever the data format says.
        val isTransdormedInput = input.elements.size == 2

        val inputH = if (!isTransdormedInput) input.elements[DataFormatRules.hIdx(dataFormat)] else input.elements[0]
        val inputW = if (!isTransdormedInput) input.elements[DataFormatRules.wIdx(dataFormat)] else input.elements[1]

        val h = outSize(inputH, k0, s0, p00, p01)
        val w = outSize(inputW, k1, s1, p10, p11)

        return shapeOf(
            when (dataFormat) {
                DataFormat.HWC -> listOf(h, w) + input.elements.drop(2)
                DataFormat.CHW -> listOf(input.elements.first(), h, w)
            }
        )
    }

    private fun outSize(
        input: Int,
        k: Int,
        s: Int,
        p1: Int,
        p2: Int
    ) = ceil((input - k + 1 + p1 + p2).toDouble() / s).toInt()
}
