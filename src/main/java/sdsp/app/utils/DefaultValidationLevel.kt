/*
 * Default ValidationLevel annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

import sdsp.app.ValidationLevel

@Retention
annotation class DefaultValidationLevel(val value: ValidationLevel)
