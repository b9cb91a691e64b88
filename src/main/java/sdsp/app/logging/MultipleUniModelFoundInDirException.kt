/*
 * Runtime exception carrying a MultipleUniModelFoundInDirMessage for the given directory.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class MultipleUniModelFoundInDirException(dir: String) : RuntimeExceptionMessage(
        MultipleUniModelFoundInDirMessage(dir)
)
