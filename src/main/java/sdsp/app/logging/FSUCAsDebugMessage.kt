/*
 * Debug message, code FSUCD, that reports conversion failure text in debug mode.
 */
package sdsp.app.logging

import message.DebugMessage

class FSUCAsDebugMessage(msg: String) : DebugMessage("FSUCD", "Failure in conversion process in debug mode: $msg")
