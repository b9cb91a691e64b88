/*
 * Runtime exception carrying an NPEMessage built from msg; validateNullParameter throws it.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class NullParameterException (msg : String) : RuntimeExceptionMessage(NPEMessage(msg))
