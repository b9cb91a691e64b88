/*
 * Runtime exception carrying an IJFMessage that holds the given invalid-JSON detail.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class InvalidJsonFileException(msg: String) : RuntimeExceptionMessage(IJFMessage(msg))
