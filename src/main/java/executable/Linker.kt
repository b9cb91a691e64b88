/*
 * Final conversion step of the pipeline. It takes a network with memory allocations and writes
 * reports and visualizations. It then builds a memory manager and an NnGraph carrying that
 * manager's data, serializes the UNI model and, outside multi-net mode, writes tiling data and DNN
 * params. Last, it checks that an execution model can be built from the graph. The companion's
 * createNetwork turns an NnGraph's placeholders and non-sync outputs into DNN-params input and
 * output tensor lists, and writeDnn writes the params under a folder named after the net.
 */
package executable

import altair.dnn.common.allocation.memorymodel.MemoryManager
import altair.dnn.common.api.dnn_params.DnnParamsUtils
import altair.dnn.common.api.dnnparams.DnnParams
import altair.dnn.common.api.dnnparams.DnnParamsBuilder
import altair.dnn.common.api.dnnparams.DnnParamsWriter
import altair.dnn.common.api.dnnparams.InputTensors
import altair.dnn.common.api.dnnparams.Network
import altair.dnn.common.api.dnnparams.OutputTensors
import altair.dnn.common.model.layers.Output
import altair.dnn.convert.main.LinkerHelper
import altair.dnn.convert.mem.allocation.AllocatorHelper
import altair.dnn.convert.mem.allocation.NetWithAllocations
import altair.dnn.convert.net.replace.ConstSharingReplacer
import altair.dnn.convert.net.replace.netron.NetronCreator
import conversion.Component
import conversion.ComponentDescription
import conversion.DnnParamsNetConfig
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import execution_model.ExecModelConverter
import execution_model.TensorId
import graph.NnGraph
import graph.actualEdge
import k_common.FileTools
import message.Severity
import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import uni.model.model.uni.layer.UniLayerOutput
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni_extensions.ExtendedProperties
import uni_extensions.Serializer
import uni_extensions.logging.Logger

/**
 * Pipeline component that turns NetWithAllocations into the FLN model output; cfg supplies the
 * output paths, names and mode flags used by every step below.
 */
class Linker(val cfg: TaskConvertNetConfig, desc: ComponentDescription) : Component(desc) {
    /**
     * Order matters here: the memory report must exist before the netron file and model insights
     * use it, and the memory manager must exist before the graph can take its data. The returned
     * result carries only the net name.
     */
    override fun execute(previousStep: SuccessfulResult): Result {
        val value = previousStep.value
        val net = if (value is NetWithAllocations) {
            value
        } else {
            // Any other input type stops the step here, before any file is written.
            throw RuntimeException("Internal error - Validator called without NetWithAllocations")
        }

        // The helper holds the net's FLN network, allocation and schedule, which every reporting
        // call below reads.
        val helper = LinkerHelper(cfg, net.flnNet(), net.allocated(), net.schedule())

        if (cfg.createGraphVis()) {
            // Write graph visualization
            helper.writeVis()
        }

        // Progress is reported as a share of 100, moving through 10, 20, 40 and 60 as each
        // reporting stage starts.
        Logger.setProgress(10, 100)
        // Write top 5 memory consumers
        helper.writeTop5()

        Logger.setProgress(20, 100)
        // Print memory bounds
        if (Logger.isEnabled(Severity.DEBUG)) {
            // Computed only when DEBUG logging is on, because its only output goes to the log.
            helper.printMemoryBounds(net.allocated().allocationInfo)
        }

        Logger.setProgress(40, 100)
        // The report is kept because it also feeds the netron JSON and the model insights below.
        val memoryReport = helper.createAndWriteMemoryReport()

        Logger.setProgress(60, 100)
        helper.apply {
            // netron fln text file
            val netronFlnFile = NetronCreator(cfg.outputDir(), cfg.outputSuffix()).also {
                it.write(flnNet(), scheduleLike(), memoryReport.makeJsonReport())
                Logger.debug("Wrote netron fln visualization file: '$it'")
            }
        }

        // Derived from the allocation and schedule; the same value feeds both the insights and the
        // memory manager.
        val allocation =
            AllocatorHelper.getMemoryManagerAllocation(helper.allocated(), helper.scheduleLike())
        helper.createModelInsights(memoryReport, allocation)

        // Allocating the memory required for this network
        val memMng = MemoryManager(cfg, net.flnNet(), allocation, cfg.totalMemSize(), cfg.reservedMem())
        // The net's graph is enriched with the memory manager's network model; every later output
        // uses this enriched graph, not the raw one.
        val nnGraph = UniModelFlnModel.addDataFromMemoryManager(net.toNnGraph(), memMng.flnNetworkModel())

        // In multi-net mode, tiling export and memory validation are skipped, and
        // createAndCompareExecModel also skips writing DNN params.
        if (!cfg.multiNetMode()) {
            exportTilingData(memMng, nnGraph)
            memMng.validateAvailableMemory()
        }
        createAndCompareExecModel(nnGraph, memMng)
        checkCreateExecutionModel(nnGraph)
        logWeightSharingLoss()
        Logger.info("ConvFe conversion finished successfully")
        return SuccessfulResult(cfg.netName())
    }

    private fun exportTilingData(memoryManager: MemoryManager, nnGraph: NnGraph) {
        // Exports a one-element graph list against the manager's chip and writes the resulting
        // text to TilingData.json in the output directory.
        TilingDataExporter.exportNnGraph(listOf(nnGraph), memoryManager.chip())
            .let { FileTools.join(cfg.outputDir(), "TilingData.json").writeText(it) }
    }

    private fun createAndCompareExecModel(nnGraph: NnGraph, memMng: MemoryManager) {
        // Serialize UNI model
        val net = DorsaTo(nnGraph)
        val uniModel = NnUtils.nnToUniModel(net)
        // Saved in the serialization directory under the net name with a ".final" suffix.
        Serializer.save(uniModel, cfg.flnModelSerializationDir().toString(), cfg.netName() + ".final")

        // Write DNN params
        if (!cfg.multiNetMode()) {
            val dnnParamsBuilder = DnnParamsBuilder()
            // forceOrdinalToZero is false here, so input ordinals follow the placeholders' own
            // ordinals.
            val network = createNetwork(cfg.toDnnParamsNetConfig(), nnGraph, false)
            dnnParamsBuilder.networks().getNetwork().add(network)
            dnnParamsBuilder.addMemoryReservation(memMng)
            writeDnn(dnnParamsBuilder.getDnnParams(), cfg)
        }
    }

    private fun checkCreateExecutionModel(nnGraph: NnGraph) {
        try {
            // The converted model is discarded; the call only proves conversion succeeds, and on
            // failure the graph id is logged and the same exception rethrown.
            ExecModelConverter.convert(nnGraph)
        } catch (e: Exception) {
            Logger.debug("CheckCreateExecutionModel failed for ${nnGraph.gid}")
            throw e
        }
    }

    private fun logWeightSharingLoss() {
        val replicaNodes = ConstSharingReplacer.replicasJava()
        if (!replicaNodes.isEmpty()) {
            val numOccurrences = replicaNodes.size
            var replicasSum = 0
            val extraSizes = ConstSharingReplacer.extraSizes()
            var extraSizesSum = 0
            // Keys are sorted so the trace lines come out in a stable order. Example: replicas a=2
            // and b=1 trace "replicated to 3" and "replicated to 2", then the summary reads "2
            // nodes were replicated to 5: adding 3 replicas".
            replicaNodes.keys.sorted().forEach { name ->
                val currReplicas = replicaNodes.getValue(name) as Int
                val currExtraSize = extraSizes[name].get() as Int
                Logger.trace("Node $name was replicated to ${currReplicas + 1}: adding $currReplicas replicas and ${formatBytes(currExtraSize)} bytes", "WSHL")
                replicasSum += currReplicas
                extraSizesSum += currExtraSize
            }
            Logger.debug("$numOccurrences nodes were replicated to ${replicasSum + replicaNodes.size}: adding $replicasSum replicas and ${formatBytes(extraSizesSum)} bytes", "WSHL")
        } else {
            Logger.trace("No nodes were replicated", "WSHL")
        }
    }

    override fun sourceFormat(): Format = Format.NetWithAllocations

    override fun targetFormat(): Format = Format.FlnModelFile

    /**
     * "%,d" groups digits by the default locale, e.g. 1234567 becomes "1,234,567" in an English
     * locale.
     */
    private fun formatBytes(value: Int) = String.format("%,d", value)

    companion object {
        // Outputs whose ordinal equals the sync ordinal are left out of the DNN-params output
        // list.
        private fun isOutputSync(output: UniLayerOutput): Boolean =
            output.ordinal == Output.OUTPUT_SYNC_ORDINAL()

        // Copies ordinal, name and type from the config, then fills the input and output tensor
        // lists from the graph. forceOrdinalToZero affects only input ordinals.
        fun createNetwork(dnnParamsNetConfig: DnnParamsNetConfig, graph: NnGraph, forceOrdinalToZero : Boolean): Network {
            val network = Network()
            with(network) {
                with(dnnParamsNetConfig) {
                    network.ordinal = dnnParamsNetConfig.ordinal
                    network.name = dnnParamsNetConfig.networkName
                    network.type = dnnParamsNetConfig.networkType

                    inputTensors = InputTensors()
                    // One input tensor per placeholder, in graph node order, each named with
                    // output index 0.
                    graph.nodes.filterIsInstance<UniLayerPlaceholder>().map {
                        val tensorProp = ExtendedProperties.TensorTableProperty.of(it).first()
                        val tensorId = TensorId(it.name, 0)
                        DnnParamsBuilder.copyTensorToInput(tensorProp, inputPersistency).apply {
                            // When forceOrdinalToZero is set, every input gets ordinal 0;
                            // otherwise each input keeps its placeholder's ordinal, narrowed to
                            // Short.
                            ordinal = if (forceOrdinalToZero) 0 else it.ordinal.toShort()
                            name = tensorId.toString()
                            l2Offset = DnnParamsUtils.l2Offset(tensorProp)
                        }
                    }.forEach { inputTensors.inputTensor.add(it) }

                    outputTensors = OutputTensors()
                    // Outputs are ordered by their schedule property, so the list follows
                    // execution order rather than node order.
                    graph.nodes.filterIsInstance<UniLayerOutput>().filter { !isOutputSync(it) }
                        .sortedBy { ExtendedProperties.schedule(it) }.map { o ->
                            val edge = graph.inEdges(o).first().actualEdge()
                            // The tensor comes from the producer of the output's first in-edge
                            // (inside a fused layer, the layer that writes it), named by that
                            // producer and its output index.
                            val tensorProp = ExtendedProperties.TensorTableProperty.of(edge.from).first()
                            val tensorId = TensorId(edge.from.name, edge.fromIndex)
                            DnnParamsBuilder.copyTensorToOutput(tensorProp).apply {
                                ordinal = o.ordinal.toShort()
                                name = tensorId.toString()
                                l2Offset = DnnParamsUtils.l2Offset(tensorProp)
                            }
                        }.forEach { outputTensors.outputTensor.add(it) }
                }
            }
            return network
        }

        fun writeDnn(dnnParams: DnnParams, cfg: TaskConvertNetConfig) {
            // Params go to outputDir/netName, with the configured output suffix applied by the
            // writer.
            val folderPath = FileTools.join(cfg.outputDir(), cfg.netName())
            DnnParamsWriter(dnnParams, folderPath, cfg.outputSuffix()).apply { write() }
        }
    }
}
