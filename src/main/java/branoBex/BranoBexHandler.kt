/*
 * Maps a dtype's signedness to a placeholder dtype: signed gives INT8, unsigned UINT8 and float
 * FLOAT32, and the when expression covers all three signedness cases.
 */
package branoBex

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.signedness

fun UniLayerPlaceholder.Companion.dtypeToPlaceholderType(dtype: Dtype): PlaceholderDtype =
    when (dtype.signedness()) {
        QtypeSignedness.QtypeSigned -> PlaceholderDtype.INT8
        QtypeSignedness.QtypeUnsigned -> PlaceholderDtype.UINT8
        QtypeSignedness.QtypeFloat -> PlaceholderDtype.FLOAT32
    }
