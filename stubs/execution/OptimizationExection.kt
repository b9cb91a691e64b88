// Stand-in for the outside graph-memory optimiser (the back end's OPT stage): it works in place on
// the CFG stage's folder, does no optimisation, and leaves the configuration count of cfgModel.json
// and the optimisation level it used (the requested one less the AUTOMATIC bit) for the report.
package execution

import com.google.gson.JsonParser
import converter.ConverterBE
import java.io.File

class OptimizationExection(
    private val workDir: String, debugMode: Boolean, testMode: Boolean, logLevel: String,
    private val optLevel: Int, standAlone: Boolean,
) {
    /** The stand-in runs the same way inside the whole system and alone. */
    fun setSystemRun(@Suppress("UNUSED_PARAMETER") systemRun: Boolean) {}

    fun exec() {
        try {
            val cfgModel = JsonParser.parseString(File(workDir, "cfgModel.json").readText()).asJsonObject
            numOfCfg = cfgModel["numOfCfg"].asInt
            optimizationLevel = optLevel and AUTOMATIC.inv()
            ConverterBE.toJson(File(workDir, "args_optconv.json").path, emptyMap<String, String>())
            File(workDir, "log").mkdirs()
            File(workDir, "log/opt.log").writeText("configurations $numOfCfg, optimization level $optimizationLevel\n")
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    companion object {
        /** The OptConv bit that asks the optimiser to choose the level itself. */
        private const val AUTOMATIC = 0x8000
        private var numOfCfg = 0
        private var optimizationLevel = 0

        @JvmStatic
        fun getNumOfCfg() = numOfCfg

        @JvmStatic
        fun getOptimizationLevel() = optimizationLevel
    }
}
