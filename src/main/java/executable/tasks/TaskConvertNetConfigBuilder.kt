/*
 * Builds one network's TaskConvertNetConfigImpl from three sources: the ConvertTask's own fields,
 * shared settings from its MultinetConfigImpl, and per-network values from its MultiNetCfg.
 */
package executable.tasks

import conversion.AstarConfig
import conversion.TaskConvertNetConfig
import conversion.TaskConvertNetConfigImpl

class TaskConvertNetConfigBuilder(private val t:ConvertTask) {
    /**
     * Reads fields of t, so it must run only after they are set, which is why ConvertTask calls it
     * from its last initialiser.
     */
    fun build() : TaskConvertNetConfig {
        val mCfg = t.multiNetCfgOpt
        // Persistence, zap, tiling, net type, placeholders and components come from mCfg, while
        // memory limits, visualisation, JSON mode and A* tuning come from t.cfg;
        // enableKcommonLibrary is fixed to true.
        return TaskConvertNetConfigImpl(
            modelUri = t.networkTaskUri,
            netName = t.networkName,
            networkOrdinal = t.networkOrdinal,
            outputDir = t.outputTaskUri.file.path.toString(),
            outputSuffix = t.cfg.outputSuffix,
            inputPersistency = mCfg.inputPersistency,
            mnc = t.cfg.createInsights(),
            createGraphVis = t.cfg.createGraphVis(),
            createIntermediateGraph = t.cfg.createIntermediateGraph(),
            zap = mCfg.zap,
            jsonMode = t.cfg.jsonMode(),
            totalMemSize = t.cfg.totalMemSize(),
            reservedMem = t.cfg.reservedMem(),
            tc = mCfg.tilingConfig,
            multinetType = mCfg.netType,
            astarCfg = AstarConfig(t.cfg.astarIterations(),t.cfg.astarSteps(),t.cfg.astarMargin()),
            placeholdersSerInfo = mCfg.placeholdersSerInfo,
            reportMemoryUnit = t.cfg.reportMemoryUnit(),
            enableKcommonLibrary = true,
            componentsConfig = mCfg.componentsConfig,
            validationLevel = t.cfg.validationLevel(),
            specificVis = t.cfg.specificVis()
        )
    }
}
