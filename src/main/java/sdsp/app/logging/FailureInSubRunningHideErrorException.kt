package sdsp.app.logging

import message.ErrorMessage
import message.RuntimeExceptionMessage

/**
 * Sub single command wasn't succeeded.
 */
class FailureInSubRunningHideErrorException(msg: ErrorMessage) : RuntimeExceptionMessage(msg)
