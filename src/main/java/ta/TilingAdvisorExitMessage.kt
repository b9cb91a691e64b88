/*
 * Error codes that give each tiling-advisor outcome a process return value and message code.
 */
package ta

import sdsplogger.ErrorCode

// ===================================
// define codes ========================

enum class TilingAdvisorExitMessage(override val returnValue: Int, override val code: String) : ErrorCode {
    NoSolutionFound(1, "TANSF"),
    SolutionFound(0, "TASF"),
}
