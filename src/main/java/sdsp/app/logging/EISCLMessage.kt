/*
 * Warning message, code EISCL, that carries the text of an exception in a logger subcomponent.
 */
package sdsp.app.logging

import message.WarnMessage

class EISCLMessage(text: String) : WarnMessage("EISCL", "Exception is subcomponent in logger: $text")
