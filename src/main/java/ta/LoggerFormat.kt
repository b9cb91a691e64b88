/*
 * Output formats for the --logger-format option.
 */
package ta

enum class LoggerFormat { TEXT, JSON, TEXT_PROGRESS_BAR }
