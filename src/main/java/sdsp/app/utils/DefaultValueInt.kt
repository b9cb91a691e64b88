/*
 * Default Int annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

@Retention
annotation class DefaultValueInt(val value: Int)
