package utils

import uni_extensions.compare.Comparer

class UniGraphComparer(maxErrors: Int = 1) : Comparer(maxErrors) {
    companion object {
        /** compare graphs and return error message or "" if there are not differences. */
        fun <T> compare(a: T, b: T): String {
            val c = UniGraphComparer()
            c.requireEqual("", a, b)
            // Only the first error's locators are reported, joined by newlines; the result is ""
            // when none were recorded.
            return c.errorLocators.getOrNull(0)?.joinToString("\n") ?: ""
        }

        fun <T> run(a: T, b: T, block: Comparer.() -> Unit) {
            val c = UniGraphComparer()
            c.requireEqual("", a, b)
            // The block runs after the comparison, on the same comparer.
            c.block()
        }
    }
}
