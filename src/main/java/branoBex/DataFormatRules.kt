/*
 * Maps a layer data format to axis indices within a three-axis shape, without the batch axis.
 */
package branoBex

import uni.model.model.uni.layer.DataFormat

object DataFormatRules {
    /**
     * Because when is used as an expression, adding a DataFormat value stops compilation until
     * every mapping here handles it.
     */
    fun inChIdx(dataFormat: DataFormat) = when (dataFormat) {
        DataFormat.HWC -> 2
        DataFormat.CHW -> 0
    }

    fun hIdx(dataFormat: DataFormat) = when (dataFormat) {
        DataFormat.HWC -> 0
        DataFormat.CHW -> 1
    }

    fun wIdx(dataFormat: DataFormat) = when (dataFormat) {
        DataFormat.HWC -> 1
        DataFormat.CHW -> 2
    }

    /**
     * For example, CHW gives the pair (1, 2) and HWC gives (0, 1).
     */
    fun hwIdx(dataFormat: DataFormat) = hIdx(dataFormat) to wIdx(dataFormat)
}
