/*
 * Debug message, code CSUC, with the same "command is" text as CSUCI.
 */
package sdsp.app.logging

import message.DebugMessage

class CSUCMessage(command: String) : DebugMessage("CSUC", "command is $command")
