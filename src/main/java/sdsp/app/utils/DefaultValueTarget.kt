/*
 * Default Target annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

import sdsp.app.Target

@Retention
annotation class DefaultValueTarget(val value: Target)
