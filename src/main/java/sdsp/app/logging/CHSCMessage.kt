/*
 * Debug message, code CHSC, saying the named component has started conversion.
 */
package sdsp.app.logging

import message.DebugMessage

class CHSCMessage(componentName: String) : DebugMessage("CHSC", "$componentName component has started conversion")
