/*
 * Stages of Logger setup, reached in declared order through init and then set.
 */
package sdsp.app.logging

enum class LoggerStatus {
    NO_INITIALIZE,
    LOG_BUILDER_INITIALIZED,
    LOGGER_FULLY_INITIALIZED
}
