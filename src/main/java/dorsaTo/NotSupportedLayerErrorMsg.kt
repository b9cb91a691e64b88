/*
 * Singleton error message pairing code UMC_FAIL with a uni-model creation failure text.
 */
package dorsaTo

import kgraph.KErrorMsg

object NotSupportedLayerErrorMsg : KErrorMsg(
    "UMC_FAIL",
    "Uni model creation failure"
)
