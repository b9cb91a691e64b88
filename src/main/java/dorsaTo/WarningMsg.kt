/*
 * Shares code QWARN with QuantizationErrorMsg; its entire text is the literal $1 token.
 */
package dorsaTo

import kgraph.KErrorMsg

object WarningMsg : KErrorMsg("QWARN", "\$1")
