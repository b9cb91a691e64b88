/*
 * Runtime exception wrapping a NoUniModelFoundInDirMessage built from the searched directory.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class NoUniModelFoundInDirException(dir : String) : RuntimeExceptionMessage(NoUniModelFoundInDirMessage(dir))
