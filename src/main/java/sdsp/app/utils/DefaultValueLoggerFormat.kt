/*
 * Default LoggerFormat annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

import sdsp.app.LoggerFormat

@Retention
annotation class DefaultValueLoggerFormat(val value: LoggerFormat)
