// Stand-in for the outside uni_extensions library: conversion error kinds and the check that raises them.
package uni_extensions.logging

/** A kind of conversion error; its messages start with [title]. */
open class ConvErrorKind(val title: String) {
    fun message(text: String) = "$title: $text"
}

object FeModelError : ConvErrorKind("Model error")

class ConvUnexpected(message: String) : RuntimeException(message)

/** Throws [ConvUnexpected] with [kind]'s message when [test] is false. */
fun ConvRequire(test: Boolean, kind: ConvErrorKind, msg: () -> String) {
    if (!test) throw ConvUnexpected(kind.message(msg()))
}
