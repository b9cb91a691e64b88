/*
 * Info message tagged START, with fixed text and no parameters, announcing startup.
 */
package sdsp.app.logging

import message.InfoMessage

class StartMessage : InfoMessage(
    "START",
    "Starting SDSPconv"
)
