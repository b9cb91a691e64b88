// Stand-in for the outside sdsplogger library: checks that fail with an exit code.
package sdsplogger

/** Throws an [SdspFailException] with [ErrorCode.GeneralError] when [test] is false. */
fun orFail(test: Boolean, lazyMessage: () -> String) = test.orFail(lazyMessage)

fun orFail(test: Boolean, err: ErrorReport) = test.orFail(err)

@JvmName("orFailOn")
infix fun Boolean.orFail(lazyMessage: () -> String) = orFail(ErrorCode.GeneralError(lazyMessage))

@JvmName("orFailOn")
fun Boolean.orFail(err: ErrorReport) {
    if (!this) err.errorCode.fail(err.lazyMessage())
}

infix fun <T> T.shouldEqual(expected: T) = this == expected

@JvmName("shouldEqualOf")
fun <T> shouldEqual(actual: T, expected: T) = actual == expected

fun Require(test: Boolean, code: ErrorCode, message: String) = test.orFail(code { message })
