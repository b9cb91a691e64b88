/*
 * Error message with code -1 and tag NUMID, stating no UniModel was found in path.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class NoUniModelFoundInDirMessage(path : String) : ErrorMessage(
    ErrorCode.of(-1, "NUMID"),
    "No UniModel is found in $path"
)
