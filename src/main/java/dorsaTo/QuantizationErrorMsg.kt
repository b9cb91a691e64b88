/*
 * Quantization warning with code QWARN; the escaped $1 stays literal rather than interpolated.
 */
package dorsaTo

import kgraph.KErrorMsg

object QuantizationErrorMsg : KErrorMsg("QWARN", "The quantization in \$1 layers is not compliant.")
