package executable.tasks.multi

import conversion.ConversionConfig

/**
 * Configuration for multi-network conversion
 *
 */
class MultinetConfiguration(
        /**
         * Conversion configuration
         */
        val convertCfg: ConversionConfig,
        /**
         * XML file defining all nets to convert
         */
        val xmlInput: String,
        /**
         * Output path
         */
        val outputPath: String) {
}
