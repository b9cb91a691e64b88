package executable.tasks.multi

/**
 * totalMemSize and reservedMemory are combined directly with the networks' memory totals, so they
 * must use the same unit.
 */
class MultiHandlerCfg(
        val totalMemSize: Int,
        val reservedMemory: Int,
        /**
         * Suffix appended to the serialization directory name
         */
        val suffix: String,
        val multinetDirName: String,
        val multinetPath: String
)
