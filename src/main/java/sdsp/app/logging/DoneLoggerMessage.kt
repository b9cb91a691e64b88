/*
 * Info message, code DONE, that wraps the given runtime string in parentheses.
 */
package sdsp.app.logging

import message.InfoMessage

class DoneLoggerMessage(loggerBuilderRuntimeString: String) :
    InfoMessage("DONE", "Done ($loggerBuilderRuntimeString)")
