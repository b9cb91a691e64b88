/*
 * Serializable record of one element: input ids, per-output shapes and sizes, tiling and const
 * flags, kind, and nested layer ids.
 */
package ta

import kotlinx.serialization.Serializable

/**
 * Because isConst has a default of false, decoded input may omit it.
 */
@Serializable
data class FlnElement (
    val id: String,
    val inputs: List<String>,
    val outputShapes: List<List<Int>>,
    val outputDynamicSizes: List<Int>,
    val outputStaticSizes: List<Int>,
    val isTileable: Boolean,
    val insideLayerIds: List<String>,
    val isConst: Boolean = false,
    val kind: String,
)
