/*
 * Runtime exception carrying an ODEMessage built from the given output path.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class OutputDirectoryExistsException(outputPath : String) : RuntimeExceptionMessage(ODEMessage(outputPath))
