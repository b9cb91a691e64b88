// Stand-in for the outside sdsplogger library: an exit value with a text code.
package sdsplogger

interface ErrorCode {
    val returnValue: Int
    val code: String?

    /** Throws an [SdspFailException] with this code. */
    fun fail(message: String): Nothing = throw SdspFailException(this, message)

    /** A failure of this code whose message is made only when it is reported. */
    operator fun invoke(lazyMessage: () -> String) = ErrorReport(this, lazyMessage)

    companion object {
        val GeneralError: ErrorCode = of(1, "GE")

        fun of(returnValue: Int, code: String? = null): ErrorCode = Code(returnValue, code)
    }

    private data class Code(override val returnValue: Int, override val code: String?) : ErrorCode
}

class ErrorReport(val errorCode: ErrorCode, val lazyMessage: () -> String)
