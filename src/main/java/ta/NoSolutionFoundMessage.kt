/*
 * Builds an error message tagged NoSolutionFound that names the network and the reason.
 */
package ta

import message.ErrorMessage

class NoSolutionFoundMessage(netName : String, message : String) : ErrorMessage(
    TilingAdvisorExitMessage.NoSolutionFound, "No solution found for $netName:  $message"
)
