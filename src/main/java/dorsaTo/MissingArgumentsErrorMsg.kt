/*
 * Fixed MISS_ARG error message naming the -n load and -o save options.
 */
package dorsaTo

import kgraph.KErrorMsg

object MissingArgumentsErrorMsg: KErrorMsg(
    code = MsgCode.MISS_ARG.name,
    message = "Missing arguments for graph rewrite. \nPlease use '-n' for load path and '-o' for save path."
)
