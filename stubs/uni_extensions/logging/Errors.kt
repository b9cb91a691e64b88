// Stand-in for the outside uni_extensions library: conversion error kinds and the check that raises them.
package uni_extensions.logging

import graph.NnGraph
import sdsplogger.ErrorCode
import sdsplogger.ErrorReport

/** A kind of conversion error (exit value 1); its messages start with [title]. */
open class ConvErrorKind(val title: String) : ErrorCode {
    override val returnValue = 1
    override val code: String? = null
    fun message(text: String) = "$title: $text"
    override fun invoke(lazyMessage: () -> String) = ErrorReport(this) { message(lazyMessage()) }
}

object FeModelError : ConvErrorKind("Model error")
object ReplacerError : ConvErrorKind("Replacer error")
object DspAdvisorError : ConvErrorKind("DSP advisor error")
object FlnConvError : ConvErrorKind("FLN conversion error")
object BadArgumentError : ConvErrorKind("Bad argument")

class ConvUnexpected(message: String) : RuntimeException(message)

/** A rewrite that could not be wired into [failingGraph]. */
class ReplacerException(message: String, private val failingGraph: NnGraph?, cause: Throwable? = null) : RuntimeException(message, cause) {
    fun getFailingGraph() = failingGraph
}

/** Throws [ConvUnexpected] with [kind]'s message when [test] is false. */
fun ConvRequire(test: Boolean, kind: ConvErrorKind, msg: () -> String) {
    if (!test) throw ConvUnexpected(kind.message(msg()))
}

fun ConvRequire(test: Boolean, kind: ConvErrorKind, msg: String) = ConvRequire(test, kind) { msg }
