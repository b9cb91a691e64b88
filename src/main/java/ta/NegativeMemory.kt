/*
 * Debug message with code TANM that reports a net's name and available memory.
 */
package ta

import message.DebugMessage

data class NegativeMemory(val netName: String, val availableMemory: Int) :
    DebugMessage("TANM", "Tiling advisor run with negative memory on net $netName. Available memory: $availableMemory")
