package sdsp.app.utils

/**
 * Default RUNTIME retention lets DefaultManager read this through reflection. The value is a
 * log4j level name, since an annotation cannot hold a Level.
 */
@Retention
annotation class DefaultValueLoggerLevel(val value: String)
