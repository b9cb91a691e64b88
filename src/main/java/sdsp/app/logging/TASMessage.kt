/*
 * Debug message tagged TAS, logging the tiling parameters on one line and the rerun notice on the
 * next.
 */
package sdsp.app.logging

import message.DebugMessage

class TASMessage (tilingParams : String) : DebugMessage(
    "TAS",
    "Tiling Advisor succeeded with params: $tilingParams\nRunning conversion again..."
)
