package sdsp.app.utils

import org.apache.logging.log4j.Level

/**
 * Default RUNTIME retention lets DefaultManager read this through reflection.
 */
@Retention
annotation class DefaultValueLoggerLevel(val value: Level)
