/*
 * Error message with code IJF that reports an invalid JSON file and appends the given detail.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class IJFMessage(msg: String) : ErrorMessage(ErrorCode.of(-1,"IJF"), "Invalid JSON file- $msg")
