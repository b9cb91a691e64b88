/*
 * Error message with code IFE, reporting that the given file location already exists.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class IFEMessage(file: String) : ErrorMessage(
        ErrorCode.of(1,"IFE"),
        "File location in $file exists. Please supply a different location"
)
