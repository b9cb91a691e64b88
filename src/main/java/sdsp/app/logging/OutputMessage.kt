/*
 * Info message tagged OUTPUT that reports the full path of the produced output.
 */
package sdsp.app.logging

import message.InfoMessage

class OutputMessage(fullPath : String) : InfoMessage (
    "OUTPUT",
    "Output is in $fullPath"
)
