/*
 * Error message with code 1 and tag ODE for an existing output directory; it suggests another
 * directory or --overwrite-output.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class ODEMessage(outputPath : String) : ErrorMessage(
    ErrorCode.of(1, "ODE"),
    "The given output directory $outputPath already exists. "+
    "Please select a different directory or use --overwrite-output flag."
)
