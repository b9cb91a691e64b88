// Stand-in for the outside `message` package (log messages with a code, a severity and a text).
package message

import sdsplogger.ErrorCode

enum class Severity { DEBUG, INFO, WARN, ERROR }

interface IMessage {
    val code: String
    val severity: Severity
    val text: String
}

abstract class CodedMessage(override val code: String, override val severity: Severity, override val text: String) : IMessage {
    override fun toString() = "$code: $text"
}

open class DebugMessage(code: String, text: String) : CodedMessage(code, Severity.DEBUG, text)

open class ErrorMessage(val errorCode: ErrorCode, text: String) : CodedMessage(errorCode.code ?: "", Severity.ERROR, text)

open class InfoMessage(code: String, text: String) : CodedMessage(code, Severity.INFO, text)

open class WarnMessage(code: String, text: String) : CodedMessage(code, Severity.WARN, text)

/** A failure that carries the error message to log and the exit code to leave with. */
open class RuntimeExceptionMessage(val errorMessage: ErrorMessage) : RuntimeException(errorMessage.text)
