/*
 * Error message with code NPE that puts a null-parameter notice before the given text.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class NPEMessage(msg: String) : ErrorMessage(ErrorCode.of(-1,"NPE"), "Null parameter exception: $msg")
