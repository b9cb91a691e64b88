/*
 * Error message whose ErrorCode pairs 1 with the prefix plus FSUC; for example, prefix AB gives
 * ABFSUC.
 */
package sdsp.app.logging

import message.ErrorMessage

import sdsplogger.ErrorCode

class FSUCMessage(codePrefix: String, msg: String) : ErrorMessage(ErrorCode.of(1, "${codePrefix}FSUC"), "Failure in conversion process: $msg")
