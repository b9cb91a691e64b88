/*
 * Pairs a check with a message; assert wraps a lambda in ValidatorClass, and each validate call
 * runs that lambda again.
 */
package sdsp.app.state.machine

sealed interface Validator {
    fun validate(): Boolean
    fun message(): String

    companion object {

        data class ValidatorClass(val validation: () -> Boolean, val content: String) : Validator {
            override fun validate(): Boolean {
                return validation()
            }

            override fun message(): String {
                return content
            }

        }

        fun assert(content: String, validation: () -> Boolean): Validator = ValidatorClass(validation, content)
    }
}
