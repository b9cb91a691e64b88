/*
 * Fixed error message with code CV_FAIL, stating that some consts have invalid values.
 */
package dorsaTo

import kgraph.KErrorMsg

object ConstValidationErrorMsg: KErrorMsg(
    code = MsgCode.CV_FAIL.name,
    message = "Some consts have invalid values"
)
