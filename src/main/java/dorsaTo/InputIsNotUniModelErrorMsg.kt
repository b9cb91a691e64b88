/*
 * Fixed MISS_ARG error message asking for a .um.pb uni-model file.
 */
package dorsaTo

import kgraph.KErrorMsg

object InputIsNotUniModelErrorMsg: KErrorMsg(
    code = MsgCode.MISS_ARG.name,
    message = "Input is not a uni-model. \nPlease use provide a file with extension .um.pb"
)
