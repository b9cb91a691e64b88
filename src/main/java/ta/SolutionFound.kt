package ta

import message.DebugMessage

// ===================================
// define message ========================
data class SolutionFound(val netName: String) : DebugMessage("TASF", "Solution found for $netName")
