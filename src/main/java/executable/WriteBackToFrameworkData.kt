/*
 * Passes a NetWithAllocations through unchanged, optionally running a deconvert pipeline on it for
 * its side output. When graph visualisation is enabled, the net is turned into an NnGraph and fed
 * through ExpandFused, RemoveDevNull, ReplaceWithIdentity and WriteFinalGraph. These components
 * are built from a private registry and run under a derived config that names the run as a
 * separate net. Any failure writes a "beforeFailure" visualisation and is rethrown. The logger's
 * current sub-logger is restored after every run.
 */
package executable

import altair.dnn.convert.mem.allocation.NetWithAllocations
import conversion.ComponentDescription
import conversion.ComponentsConfig
import conversion.ComponentsRegistry
import conversion.ConversionConfig
import conversion.DnnParamsNetConfig
import conversion.ExecutionResult
import conversion.Format
import conversion.LayerReplacersCfg
import conversion.NetConfig
import conversion.Phase
import conversion.StandardComponent
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.TilingConfig
import conversion.ValidationLevel
import conversion.ValidationResult
import conversion.Zap
import graph.NnGraph
import k_common.FileTools
import k_common.MemoryUnits
import replacers.ExpandFused
import replacers.RemoveDevNull
import replacers.ReplaceWithIdentity
import replacers.WriteFinalGraph
import sdsplogger.ErrorCode
import sdsplogger.SdspFailException
import uni_extensions.common.FeSerializationInfo
import uni_extensions.logging.Logger
import java.io.File

class WriteBackToFrameworkData(val cfg: TaskConvertNetConfig, desc: ComponentDescription) :
    StandardComponent<NetWithAllocations, NetWithAllocations>(desc, Cast.netWithAllocations, Cast.netWithAllocations) {


    /**
     * The result is always the untouched source; the deconvert run only produces files and logs.
     */
    override fun execute(source: NetWithAllocations): NetWithAllocations {
        if (cfg.createGraphVis()) {
            val nnGraph = source.toNnGraph()
            try {
                applyBackToFrameworkReplacers(nnGraph, cfg)
            } catch (fail: Exception) {
                // The same exception is rethrown after the graph is written, so callers still see
                // the original failure and its error code.
                Logger.debug("WriteBackToFrameworkData failed for " + nnGraph.gid)
                ConvFe.writeVis(SuccessfulResult(nnGraph), cfg, desc, ("beforeFailure"))
                throw fail
            }
        }
        return source
    }


    /**
     * Each stage maps NnGraph to NnGraph in the Deconvert phase; the registry resolves stages by
     * enum name through valueOf.
     */
    enum class DeconvertComponent(
        override val phase: Phase,
        override val sourceFormat: Format,
        override val targetFormat: Format,
    ) :
        ComponentDescription {
        ExpandFused(Phase.Deconvert, Format.NnGraph, Format.NnGraph),
        RemoveDevNull(Phase.Deconvert, Format.NnGraph, Format.NnGraph),
        ReplaceWithIdentity(Phase.Deconvert, Format.NnGraph, Format.NnGraph),
        WriteFinalGraph(Phase.Deconvert, Format.NnGraph, Format.NnGraph)
    }


    private fun applyBackToFrameworkReplacers(graph: NnGraph, cfg: TaskConvertNetConfig) {
        // The current sub-logger is saved because one is added per component below; the finally
        // block restores it even when a failure is thrown, and does nothing if there was none.
        val loggerId = Logger.currentId()
        try {
            val convFe = ConvFe(registry, Format.NnGraph, graph)
            // The same ComponentsConfig instance both selects the NnGraph-to-NnGraph description
            // list and is returned by the override config.
            val componentsConfig = ComponentsConfig(null, null)
            val cfg2 = OverrideTaskConfig(cfg, componentsConfig)
            val descriptionList = registry.descriptionList(
                componentsConfig,
                Format.NnGraph, Format.NnGraph,
            )

            descriptionList.forEach { Logger.addSubLogger(it.netId(cfg2)) }

            // Components are created from the parent cfg, while naming and execution use cfg2.
            val convertors = descriptionList.map { registry.getComponent(it, cfg) }

            val outcome = convFe.execute(convertors, cfg2)

            // A failed ExecutionResult keeps its own error code and cause; a failed
            // ValidationResult gets a DECONV code from its exit code. Any other outcome, or a
            // non-failed one, is treated as success.
            when (outcome) {
                is ExecutionResult ->
                    if (outcome.failed()) {
                        throw SdspFailException(outcome.errorCode(), outcome.msg, outcome.exception)
                    }

                is ValidationResult ->
                    if (outcome.failed()) {
                        throw SdspFailException(
                            ErrorCode.of(outcome.exitCode(), "DECONV"),
                            "Error in deconverting ${cfg.netName()}: ${outcome.msg}"
                        )
                    }

                else -> {}
            }
        } finally {
            loggerId?.let { Logger.setSubLogger(it) }
        }
    }

    companion object {
        /**
         * Three stages are wrapped as NnGraph replacers, while WriteFinalGraph is built from the
         * config alone.
         */
        val registry = ComponentsRegistry(DeconvertComponent.entries) { DeconvertComponent.valueOf(it) }.also {
            NnGraphReplacerMaker(DeconvertComponent.ExpandFused) { ex -> ExpandFused(ex) }.register(it)
            NnGraphReplacerMaker(DeconvertComponent.RemoveDevNull) { r -> RemoveDevNull(r) }.register(it)
            NnGraphReplacerMaker(DeconvertComponent.ReplaceWithIdentity) { r -> ReplaceWithIdentity(r) }.register(it)
            SimpleComponentMaker(DeconvertComponent.WriteFinalGraph) { cfg, m -> WriteFinalGraph(cfg) }.register(it)
        }
    }

    // Delegates to the parent config, but runs as a separate net with its own name, ordinal, input file and components.
    private class OverrideTaskConfig(
        private val parent: TaskConvertNetConfig,
        val componentsConfig: ComponentsConfig
    ) :
        TaskConvertNetConfig {
        override fun toLayerReplacersCfg(): LayerReplacersCfg = parent.toLayerReplacersCfg()

        override fun multiNetMode(): Boolean = parent.multiNetMode()

        override fun toDnnParamsNetConfig(): DnnParamsNetConfig = parent.toDnnParamsNetConfig()

        /**
         * Requires the parent to also be a ConversionConfig; otherwise the cast throws, as it does
         * in reservedMem and totalMemSize.
         */
        override fun inputPersistency(): Boolean = (parent as ConversionConfig).inputPersistency()

        override fun createInsights(): Boolean = parent.createInsights()

        override fun reservedMem(): Int = (parent as ConversionConfig).reservedMem()

        override fun totalMemSize(): Int = (parent as ConversionConfig).totalMemSize()

        override fun reportMemoryUnit(): MemoryUnits = parent.reportMemoryUnit()

        override fun tilingConfig(): TilingConfig = parent.tilingConfig()

        override fun createGraphVis(): Boolean = parent.createGraphVis()

        override fun createIntermediateGraph(): Boolean = parent.createIntermediateGraph()

        override fun placeholdersSerInfo(): Map<String, FeSerializationInfo> = parent.placeholdersSerInfo()

        override fun zapScheduler(): Zap = parent.zapScheduler()

        override fun jsonMode(): Boolean = parent.jsonMode()

        override fun astarIterations(): Int = parent.astarIterations()

        override fun astarSteps(): Int = parent.astarSteps()

        override fun astarMargin(): Double = parent.astarMargin()

        override fun specificVis(): String = parent.specificVis()

        /**
         * Requires the parent to also be a NetConfig for the cast to succeed.
         */
        override fun netType(): String = (parent as NetConfig).netType()

        override fun flnModelSerializationDir(): File = parent.flnModelSerializationDir()

        override fun finalUniModelFileName(): String = parent.finalUniModelFileName()

        override fun rootPrefix(): String = parent.rootPrefix()

        override fun outputDir(): File = parent.outputDir()

        override fun outputSuffix(): String = parent.outputSuffix()

        override fun inputDir(): File = parent.inputDir()

        override fun graphIndex(): Short = parent.graphIndex()

        /**
         * Offsets the ordinal so the deconvert net is numbered apart from its parent: 5 becomes
         * 10005. The sum wraps when narrowed to Short, so 30000 becomes -25536.
         */
        override fun networkOrdinal(): Short = (parent.networkOrdinal() + 10000).toShort()

        override fun netName(): String = "deconvert-${parent.netName()}"

        /**
         * The file sits in the parent input file's directory and is named by netName, for example
         * dir/deconvert-resnet for a parent named resnet.
         */
        override fun inputFile(): File = FileTools.join(parent.inputFile().parentFile, netName())

        override fun componentsConfig(): ComponentsConfig = componentsConfig

        /**
         * Validation is fixed at HIGH whatever the parent config asks for.
         */
        override fun validationLevel(): ValidationLevel = ValidationLevel.HIGH

    }


}
