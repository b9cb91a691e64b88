/*
 * Info message, code CSUCI, that logs the given command text.
 */
package sdsp.app.logging

import message.InfoMessage

class CSUCIMessage(command: String) : InfoMessage("CSUCI", "command is $command")
