/*
 * Error message with code MUMID, rejecting a path that holds more than one UniModel.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class MultipleUniModelFoundInDirMessage(path: String) : ErrorMessage(
        ErrorCode.of(-1,"MUMID"),
        "Multiple UniModels are found in $path and only one is allowed to exist"
)
