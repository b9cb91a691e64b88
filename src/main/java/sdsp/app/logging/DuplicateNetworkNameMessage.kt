/*
 * Error message whose ErrorCode is built from -1 and DNN and which reports duplicate network
 * names.
 */
package sdsp.app.logging

import message.ErrorMessage

import sdsplogger.ErrorCode

class DuplicateNetworkNameMessage :
    ErrorMessage(
        ErrorCode.of(-1, "DNN"),
        "Duplicate networks names were found in given paths",
    )
