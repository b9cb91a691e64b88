/*
 * Default Short annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

@Retention
annotation class DefaultValueShort(val value: Short)
