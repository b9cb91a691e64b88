/*
 * Runtime exception carrying an IFEMessage for a file location that already exists.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class InvalidFileLocationException(file: String) : RuntimeExceptionMessage(IFEMessage(file))
