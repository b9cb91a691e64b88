/*
 * Null check helper that returns param when it is non-null and otherwise throws
 * NullParameterException with msg.
 */
package sdsp.app.logging

fun validateNullParameter(param: Any?, msg : String) =
    param ?: throw NullParameterException(msg)
