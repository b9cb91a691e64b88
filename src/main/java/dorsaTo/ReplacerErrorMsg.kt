/*
 * Singleton error message pairing code LR_FAIL with a layer replacement failure text.
 */
package dorsaTo

import kgraph.KErrorMsg

object ReplacerErrorMsg : KErrorMsg("LR_FAIL", "Layer replacement failure")
