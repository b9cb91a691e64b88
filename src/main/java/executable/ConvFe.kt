/*
 * Runs an ordered chain of conversion components over one network, feeding each component's
 * successful output into the next, and reports the outcome as an ExecutionResult. convert turns
 * component descriptions into components through the registry, runs them with execute, and maps
 * the final Result, or any exception, to an ExecutionResult. runMultiNet converts each sub-network
 * of a MultiNetTask this way and runs the linker only when every one passes. Between steps,
 * execute can dump intermediate graphs, visualisation files and read/write round trips, depending
 * on the config. The companion object holds the serialisation helpers, which branch on whether a
 * net is a UniModel, LayerNet, FlnNet, NnGraph, NetWithAllocations or Pair.
 */
package executable

import altair.dnn.common.errors.MessageCode
import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.mem.allocation.NetWithAllocations
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import conversion.Component
import conversion.ComponentDescription
import conversion.ComponentsRegistry
import conversion.ExecutionResult
import conversion.FAILED
import conversion.FailedResult
import conversion.FirstResult
import conversion.Format
import conversion.MultinetConfigImpl
import conversion.NetConfig
import conversion.PassedExecution
import conversion.Phase
import conversion.Result
import conversion.SKIPPED
import conversion.SessionConfig
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.TaskConvertNetConfigImpl
import conversion.ValidationLevel
import conversion.ValidationResult
import conversion.fe.FeComponent
import executable.tasks.multi.MultiNetTask
import graph.NnGraph
import java.io.File
import kgraph.ErrorCollector
import kotlin.jvm.JvmStatic
import message.ErrorMessage
import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import sdsplogger.ErrorCode
import sdsplogger.SdspFailException
import uni.model.model.UniModel
import uni_extensions.Serializer
import uni_extensions.common.ExitCodes
import uni_extensions.logging.Logger
import uni_extensions.logging.ReplacerException
import uni_extensions.logging.NetTaskId
import utils.logOnce

/**
 * startWith is wrapped in a SuccessfulResult and handed to the first component; targetFormat is
 * the end point when listing components.
 */
class ConvFe(
    private val componentsRegistry: ComponentsRegistry<*>,
    val targetFormat: Format,
    private val startWith: Any
) {

    /**
     * Only phases whose reportStartEnd is set produce start or finish log lines.
     */
    private fun reportStart(phase: Phase) {
        if (phase.reportStartEnd) {
            Logger.debug("CFE component - ${phase.name} has started conversion")
        }
    }

    private fun reportFinish(phase: Phase) {
        if (phase.reportStartEnd) {
            Logger.debug("CFE component - ${phase.name} finished conversion")
        }
    }

    /**
     * Lists the component descriptions that lead from a UniModel file to targetFormat under the
     * session's component config.
     */
    fun getComponentsList(cfg: SessionConfig): List<ComponentDescription> {
        return componentsRegistry.descriptionList(cfg.componentsConfig(), Format.UniModelFile, targetFormat)
    }

    /**
     * execute a conversion
     */
    fun execute(list: List<Component>, cfg: NetConfig): Result {
        // With no components, it returns SKIPPED with exit code 0 and never uses startWith.
        if (list.isEmpty()) {
            return ExecutionResult("Conversion", SKIPPED, "nothing to do for ${cfg.netName()}", 0)
        }
        // The names are parsed before any component runs, so a bad name in specificVis throws
        // before conversion starts.
        val visList = getVisList(cfg)
        // Auto components never change the reported phase. For phases A, Auto, B: finish Auto and
        // start A, the Auto step stays under A, then finish A and start B.
        var lastPhase = Phase.Auto
        var result: Result = SuccessfulResult(startWith)
        for ((cnt, c) in list.withIndex()) {
            val thisPhase = c.desc.phase
            if (lastPhase != thisPhase && thisPhase != Phase.Auto) {
                reportFinish(lastPhase)
                lastPhase = thisPhase
                reportStart(thisPhase)
            }
            if (c.shouldReport()) {
                Logger.setSubLogger(c.desc.netId(cfg))
            }
            Logger.logger().trace("Running Component ${c.desc.name}")
            try {
                // Each component receives the previous result. The loop breaks right after a
                // failed result, so a failed result never reaches this cast.
                result = c.execute(result as SuccessfulResult)
            }
            catch (e: ReplacerException) {
                // Here result still holds the input of the failing component, so "beforeFailure"
                // shows the graph the replacer was given.
                if (cfg is TaskConvertNetConfig && cfg.createGraphVis()) {
                    writeVis(result, cfg, c.desc, "beforeFailure")
                    e.getFailingGraph()?.let {
                        // An error while writing the failing graph is only logged, so the
                        // SdspFailException below is still thrown.
                        try {
                            writeVis(SuccessfulResult(it), cfg, c.desc, "failureOf${c.desc}")
                        } catch (e: Exception) {
                            Logger.debug("Could not write debug net of failing graph")
                        }
                    }
                }
                // This leaves execute with ReplacerError; convert catches it and turns it into a
                // FailedResult.
                throw SdspFailException(ExitCodes.ReplacerError, e.message ?: "", e.cause)
            }
            // A failed result ends the chain and is returned as is; reportFinish below still runs
            // for the current phase.
            if (result.failed()) {
                break
            } else {
                // cnt is the component's index in the chain, so the dumped files sort in execution
                // order.
                if (result is SuccessfulResult && cfg is TaskConvertNetConfig && cfg.createIntermediateGraph()){
                    createIntermediateGraph(result, cnt, c.desc.name, cfg)
                }
                // At ValidationLevel.MAX or above, every successful step is saved and reloaded, so
                // serialisation errors surface at the step that causes them.
                if (result is SuccessfulResult && cfg.validationLevel() >= ValidationLevel.MAX) {
                    checkReadWrite(result.value, cfg, c.desc)
                }
                if (visList.contains(c.desc)) {
                    writeVis(result, cfg, c.desc, "after")
                }
                if (c.shouldReport()) {
                    Logger.finishCurrent()
                }
            }
        }
        reportFinish(lastPhase)
        return result
    }

    /**
     * Saves a UniModel of the result as <net>_<index>_<type>_<task> under
     * outputDir/intermediateGraph, for example "net_2_FlnNet_Fuse". Values that are not a
     * LayerNet, NnGraph or FlnNet are not saved.
     */
    private fun createIntermediateGraph(result: SuccessfulResult, cnt: Int, taskName: String, cfg: NetConfig){
        val dir = File(cfg.outputDir(), "intermediateGraph")
        val fileName: String
        val modelName = cfg.netName()
        val netToSave: UniModel
        when(result.value){
            is LayerNet -> {
                fileName = modelName+"_"+cnt+"_LayerNet"+"_"+taskName
                val layerNet = result.value as LayerNet
                netToSave = UniGraphBuilder.layerNetToUniModel(layerNet, 0, false, emptyMap(), emptyMap())
                uni_extensions.Serializer.save(netToSave, dir.absolutePath, fileName)
            }
            is NnGraph -> {
                fileName = modelName+"_"+cnt+"_NnGraph"+"_"+taskName
                val dorsaTo = DorsaTo(result.value as NnGraph)
                netToSave = NnUtils.nnToUniModel(dorsaTo)
                uni_extensions.Serializer.save(netToSave, dir.absolutePath, fileName)
            }
            is FlnNet -> {
                fileName = modelName+"_"+cnt+"_FlnNet"+"_"+taskName
                val flnNet = result.value as FlnNet
                netToSave = flnNet.toUniModel()
                uni_extensions.Serializer.save(netToSave, dir.absolutePath, fileName)
            }
        }
    }

    /**
     * specificVis is a comma-separated list of FeComponent constant names. Names are not trimmed,
     * so "A, B" looks up " B" and valueOf throws.
     */
    private fun getVisList(cfg: NetConfig): Set<FeComponent> {
        if (cfg !is TaskConvertNetConfigImpl) return emptySet()
        if (cfg.specificVis.isEmpty()) return emptySet()
        return cfg.specificVis.split(",").map {
            FeComponent.valueOf(it)
        }.toSet()
    }

    /**
     * Run a single conversion
     */
    fun convert(cfg: TaskConvertNetConfig, components: List<ComponentDescription>)
        : ExecutionResult {
        // logOnce keys the start message on the Startup component's net id.
        logOnce(FeComponent.Startup.netId(cfg)) { it.debug(
            MessageCode.CONVERSION_STARTED(),
            "Converting '${cfg.netName()}'"
        )}
        try {
            val convertors = components.map {
                componentsRegistry.getComponent(it, cfg)
            }
            // A ValidationResult keeps its status and exit code, and a completed chain
            // (SuccessfulResult) becomes PassedExecution. A FirstResult throws, which the generic
            // catch reports as GeneralError.
            val result =  when(val result = execute(convertors, cfg)) {
                is ExecutionResult -> result
                is ValidationResult ->  ExecutionResult("Conversion", result.status, "Error in network ${cfg.netName()}: ${result.msg}", result.exitCode())
                is FirstResult -> throw IllegalStateException("Got a FirstResult from a component")
                is SuccessfulResult -> PassedExecution("Conversion", cfg.netName())
            }
            if (result.passed()) {
                Logger.debug("ConvFe converting '${cfg.netName()}' finished successfully", MessageCode.CONVERSION_FINISHED())
            }
            return result
        } catch (e: SdspFailException) {
            // Closes the sub-logger that a component opened before it threw.
            Logger.finishCurrent()
            return FailedResult("Conversion", e.errorCode,
                    "ConvFe error (${e.errorCode.code}) on '${cfg.netName()}': ${e.message} ", e.cause)
        } catch (e: Exception) {
            // Any other exception, including the IllegalStateException above, becomes a
            // FailedResult with GeneralError.
            return FailedResult("Conversion", sdsplogger.ErrorCode.GeneralError,
                    "Caught exception while converting'${cfg.netName()}': ${e.message} ", e)
        }
    }

    /**
     * Run a multi network conversion
     */
    fun runMultiNet(cfg: MultinetConfigImpl, list: List<ComponentDescription>): ExecutionResult {
        val task = MultiNetTask(cfg)
        // Registers a sub-logger for every reporting component of every sub-network before any
        // conversion starts.
        val executors = task.convertTasks.map { it.taskConvertNetCfg }.onEach { netCfg ->
            list.forEach {
                if (it.shouldReport()) {
                    Logger.addSubLogger(it.netId(netCfg))
                }
            }
        }

        Logger.addSubLogger(task.loggerId())
        // Sub-networks are converted one after another; a failure does not stop the ones after it.
        val results = executors.map {
            convert(it, list)
        }
        return if (results.all { it.passed() }) {
            // The linker runs only when every sub-network passed, and its result is returned.
            return task.linkerDriver().exec()
        } else {
            // Each failure is logged as an error, and its cause's stack trace at debug level.
            val failures = results.filter { it.failed() }.onEach { it ->
                it.toSdspException().let { e ->
                    Logger.error(ErrorMessage(e.errorCode, e.message!!))
                    e.cause?.let  { Logger.debug(it.stackTraceToString()) }
                }
            }
            // With a single failure, its own error code is kept.
            if (failures.size == 1) {
                return FailedResult(failures.first().actionName, failures.first().errorCode(),
                    "ConvFe multi net failed on one net", null)
            }
            // With several failures, a shared exit code is kept, otherwise 1 is used: codes 3 and
            // 3 give 3, codes 3 and 4 give 1.
            return FailedResult(failures.first().actionName,
                ErrorCode.of(failures.map { it.exitCode }.distinct().let { if (it.size == 1) it.first() else 1 }), "ConvFe multi net failed on ${failures.size} nets", null)
        }
    }

    companion object {

        fun writeModel(dorsaTo: DorsaTo, dir: File, netName: String): File {
            val finalUniModel = NnUtils.nnToUniModel(dorsaTo)
            return  (Serializer.save(finalUniModel, dir.toString(), netName))
        }

        /**
         * Returns the graph whose gid ordinal matches; first throws NoSuchElementException when no
         * graph has it.
         */
        fun loadGraphDef(filePath: String, ordinal: Short): NnGraph {
            val uniModel = Serializer.load(filePath)
            val dorsaTo = DorsaTo(uniModel)
            return dorsaTo.nnGraphs.first { it.gid.ordinal == ordinal }
        }

        /**
         * The collected errors become the message, with exit code 1.
         */
        fun createFailResult(errors: ErrorCollector): ExecutionResult {
            return ExecutionResult("Conversion", FAILED, errors.toString(), 1)
        }

        @JvmStatic
        fun ExecutionResult.toSdspException() : SdspFailException {
            // A FailedResult keeps its error code; other results map their exit code, with
            // GeneralError's code as the fallback.
            val myCode = if (this is FailedResult) {
                this.errorCode
            } else {
                ErrorCode.of(this.exitCode, ErrorCode.GeneralError.code)
            }
            // An SdspFailException is unwrapped to its own cause, so the new exception does not
            // wrap another SdspFailException.
            val cause = if (this.exception is SdspFailException) {
                (this.exception as SdspFailException).cause
            } else {
                this.exception
            }
            return SdspFailException(myCode, this.msg, cause)
        }

        /**
         * Round trip: saves the net as <net>_<component>_test and loads it back. An FlnNet goes
         * through a LayerNet first, and unknown types are skipped.
         */
        fun checkReadWrite(net: Any, cfg: NetConfig, desc: ComponentDescription){
            val suffix = "_${desc.name}_test"
            val file = when(net) {
                is UniModel -> checkReadWriteSave(cfg, cfg.netName() + suffix, net)
                is FlnNet -> {
                    val layerNet = UniGraphBuilder.flnNetToLayerNet(net)
                    val uniModel = UniGraphBuilder.layerNetToUniModel(layerNet)
                    checkReadWriteSave(cfg, cfg.netName() + suffix, uniModel)
                }
                is LayerNet -> {
                    val uniModel = UniGraphBuilder.layerNetToUniModel(net)
                    checkReadWriteSave(cfg, cfg.netName() + suffix, uniModel)
                }
                is NnGraph -> WriteUniModel.write(net, cfg, suffix)
                else -> return
            }
            // Any load error propagates out of execute, so convert reports the step as failed.
            Serializer.load(file.path)
        }

        /**
         * Only successful results are written, and any write error is logged at debug level
         * instead of thrown.
         */
        fun writeVis(result: Result, cfg: NetConfig, desc: ComponentDescription, label: String){
            if (result is SuccessfulResult) {
                try {
                    writeVis(result.value, cfg, desc, label)
                } catch(e: Exception){
                    Logger.debug("Could not write debug net of failing graph : ${e.message}")
                    Logger.debug(e.stackTraceToString())
                }
            }
        }

        /**
         * A Pair writes both halves with "-first" and "-second" labels and returns the second
         * file. An FlnNet writes a UniModel file plus a layer view and returns the layer view's
         * file. Other types go to ErrorCode.GeneralError.fail.
         */
        private fun writeVis(net: Any, cfg: NetConfig, desc: ComponentDescription, label: String): File =
            when(net) {
                is Pair<*, *> -> {
                    writeVis(net.first!!, cfg, desc, "$label-first")
                    writeVis(net.second!!, cfg, desc, "$label-second")

                }
                is UniModel -> writeVisUniModel(label, desc, cfg, net)
                is NetWithAllocations -> writeVisUniModel(label, desc, cfg, net.toUniModel())
                is FlnNet -> {
                    writeVis(net.toUniModel(), cfg, desc, label)
                    NewVisGraphUtils.writeLayer(
                        UniGraphBuilder.flnNetToLayerNet(net), cfg.outputDir().path, "${label}_${desc.name}", true
                    )!!
                }
                is LayerNet -> writeVis(UniGraphBuilder.layerNetToUniModel(net), cfg, desc, label)
                is NnGraph -> writeVis(NnUtils.nnToUniModel(DorsaTo(net)), cfg, desc, label)
                else -> ErrorCode.GeneralError.fail("Can't write net of type ${net::class.simpleName}")
            }


        private fun checkReadWriteSave(cfg: NetConfig, s: String, net: UniModel): File {
            return Serializer.save(net, cfg.outputDir().toString(), s)
        }

        private fun writeVisUniModel(
            label: String,
            desc: ComponentDescription,
            cfg: NetConfig,
            net: UniModel,
        ): File {
            // Files are named <net>_<label>_<component>, for example "net_after_Fuse".
            val fileName = cfg.netName() + "_" + label + "_" + desc.name
            return Serializer.save(net, cfg.outputDir().toString(), fileName)
        }

    }

}

/**
 * The id combines input file, network ordinal, component name and phase duration, so each
 * component of each network gets its own sub-logger.
 */
fun ComponentDescription.netId(cfg: NetConfig) = NetTaskId(cfg.inputFile(), cfg.networkOrdinal(), name, phase.duration)
