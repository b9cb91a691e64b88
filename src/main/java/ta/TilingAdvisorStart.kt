package ta

import message.DebugMessage

// ===================================
// define message ========================
data class TilingAdvisorStart(val netName: String) : DebugMessage("TAST", "Tiling advisor started on net $netName")
