/*
 * Debug message, code CHFC, saying the named component has finished conversion.
 */
package sdsp.app.logging

import message.DebugMessage

class CHFCMessage(componentName: String) : DebugMessage("CHFC", "$componentName component has finished conversion")
