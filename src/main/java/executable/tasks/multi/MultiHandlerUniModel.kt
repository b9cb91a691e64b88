/*
 * Loads each network's final serialized UniModel, rebuilds its first graph as an NnGraph and wraps
 * it in a Model that reads allocation info, net info and ordinal from the graph. The per-network
 * dynamic and static sizes go to the base MultiHandler. correctedModels then lazily moves every
 * network's coefficient region and runtime tensors into one shared memory layout. Tiling data, the
 * saved final model, DnnParams and the memory report are all built from these corrected models,
 * using totalRequiredStaticMemory and runtimeMemoryOffset from the base class.
 */
package executable.tasks.multi

import altair.dnn.common.api.dnnparams.DnnParams
import altair.dnn.common.api.dnnparams.DnnParamsBuilder
import altair.dnn.convert.memory_report.MemoryReportMulti

import conversion.DnnParamsNetConfig
import conversion.MultiNetCfg
import conversion.TaskConvertNetConfig

import executable.Linker
import executable.TilingDataExporter

import execution_model.ConstTensorTableEntry
import execution_model.NetInfo

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph
import graph.NnGraphId

import java.io.File
import java.util.IdentityHashMap

import k_common.FileTools
import k_common.MemoryUnits

import kgraph.GraphSpecifics
import kgraph.replacer.ReplacerByMap

import memory.ChipMemory
import memory.MemoryModel

import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel

import uni.model.model.LayerBuilder
import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst

import uni_extensions.ExtendedProperties
import uni_extensions.Serializer
import uni_extensions.common.allocation.NetAllocationInfo
import uni_extensions.layers.UniGraphUtils
import uni_extensions.layers.UniLayerFused
import uni_extensions.logging.Logger

class MultiHandlerUniModel(
    cfg: MultiHandlerCfg,
    convertedDir: File,
    networkConfigs: List<TaskConvertNetConfig>,
    outputDir: String,
    inputPersistency: Boolean,
    multiNetCfgMap: Map<String, MultiNetCfg>,
    reportMemoryUnit: MemoryUnits
) : MultiHandler(cfg, convertedDir, networkConfigs, outputDir, inputPersistency, multiNetCfgMap, reportMemoryUnit) {
    override val dynamicMemories: List<Int>
    override val staticMemories: List<Int>

    private val uniModels: List<UniModel>
    private val models: List<Model>

    init {
        // uniModels, models, dynamicMemories and staticMemories all share the index order of
        // networkConfigs.
        uniModels = networkConfigs.map {
            Serializer.load(FileTools.join(it.flnModelSerializationDir(), it.finalUniModelFileName()).path)
        }

        this.models = uniModels.map {
            // Only the first graph of each UniModel is used; first() throws if a model has no
            // graphs.
            val graph = it.uniGraphs.first()
            val newGraph = NnGraph(
                NnGraph.gid(graph),
                graph.layerNode,
                graph.uniEdges.map { edge ->
                    NnEdge(
                        edge.from,
                        edge.fromIndex,
                        edge.to,
                        edge.toIndex
                    )
                }.toSet(), GraphSpecifics(arrayOf())
            )
            // Creating a Model throws if the graph lacks allocation or net info, or if its net
            // name is missing from multiNetCfgMap.
            Model(newGraph)
        }

        dynamicMemories = models.map { it.allocInfo.memory }
        staticMemories = models.map { it.allocInfo.coefficientsSize }
    }

    private val correctedModels: List<Model> by lazy {
        var result = listOf<Model>()
        // Relocate each network's static and runtime memory, walking the networks from last to first
        models.asReversed().forEach {
            // This is the amount subtracted from the coefficient start address. Networks already
            // in result come later in the original order. Example: total 300, sizes [A=100,
            // B=200]; B goes first, so its shift is 300-200-0=100; then A's shift is
            // 300-100-200=0.
            val modelStaticMemoryShiftDown = (
                    totalRequiredStaticMemory
                            - it.allocInfo.coefficientsSize
                            - result.sumOf { model -> model.allocInfo.coefficientsSize }
                    )
            // The corrected allocation info below sets the runtime start to runtimeMemoryOffset,
            // so tensors move down by the same distance.
            val modelRuntimeMemoryShiftDown = it.allocInfo.runtimeStartAddress - runtimeMemoryOffset
            val correctedAllocInfo = NetAllocationInfo(
                it.allocInfo.memory,
                it.allocInfo.lowerFlnBound,
                it.allocInfo.lowerCutBound,
                runtimeMemoryOffset,
                it.allocInfo.coefficientsStartAddress - modelStaticMemoryShiftDown,
                it.allocInfo.coefficientsSize
            )
            // For fused layers, the children in the subgraph have their tensor tables adjusted.
            // For every other layer, its own table is adjusted.
            val correctedNodes = it.graph.nodes.map { node ->
                if (node is UniLayerFused) {
                    node.replaceChildren(
                        node.subGraph.nodes().map { child ->
                            adjustTensors(child, modelStaticMemoryShiftDown, modelRuntimeMemoryShiftDown)
                        }
                    )
                } else {
                    adjustTensors(node, modelStaticMemoryShiftDown, modelRuntimeMemoryShiftDown)
                }
            }
            // The map is keyed by object identity. Pairing old and new nodes with zip works only
            // because correctedNodes was built from this same node iteration in the same order.
            val nnGraph = object : ReplacerByMap<UniLayer, NnEdge, NnGraph, NnBuilder>(it.graph) {
                override fun getNewNodesMap(): IdentityHashMap<UniLayer, UniLayer> {
                    val nodesMap = IdentityHashMap<UniLayer, UniLayer>()
                    it.graph.nodes.zip(correctedNodes) { oldNode, newNode ->
                        nodesMap[oldNode] = newNode
                    }

                    return nodesMap
                }
            }.replace()
            // The rebuilt graph id uses the ordinal from multiNetCfgMap and adds the corrected
            // allocation info to the metadata.
            val newGraph = NnGraph(
                NnGraphId(
                    nnGraph.gid.name,
                    nnGraph.gid.id,
                    it.ordinal,
                    nnGraph.gid.metadata + UniGraphUtils.setAllocationInfo(correctedAllocInfo)
                ),
                nnGraph.nodes,
                nnGraph.edges,
                nnGraph.spec,
            )
            Logger.debug("Adjusted tensors for network ${it.netInfo.name} ")
            // Walking in reverse and prepending puts result back in the original network order,
            // while result.sumOf above sees only later networks.
            result = listOf(Model(newGraph)) + result
        }
        result

    }
    /**
     * Computed once, on first access; this forces correctedModels to be built.
     */
    override val tilingData: String by lazy {
        TilingDataExporter.exportNnGraph(
            correctedModels.map { it.graph },
            ChipMemory(requiredDynamicMemory, totalRequiredStaticMemory, cfg.totalMemSize, cfg.reservedMemory)
        )
    }

    companion object {
        /**
         * Any layer without a tensor table is returned unchanged. Otherwise every entry is shifted
         * by the static amount and the runtime shift, and the layer is rebuilt with the new table.
         */
        private fun adjustTensors(layer: UniLayer, amount: Int, modelRuntimeMemoryShiftDown: Int): UniLayer =
            ExtendedProperties.TensorTableProperty.valueFrom(layer)
                ?.map {
                    it.adjust(amount, modelRuntimeMemoryShiftDown)
                }
                ?.let { newTable -> LayerBuilder(layer).change(ExtendedProperties.TensorTableProperty to newTable).build() }
                ?: layer
    }

    /**
     * Writes all corrected graphs as one combined UniModel named after multinetDirName with a
     * ".final" suffix.
     */
    override fun saveFinalModel() {
        Serializer.save(
            NnUtils.nnToUniModel(DorsaTo(correctedModels.map { it.graph }, mapOf())),
            resultSerializationPath(),
            cfg.multinetDirName + ".final"
        )
    }

    /**
     * A custom getter, so every access builds new DnnParams with a fresh builder. The !! lookup
     * throws for a net name missing from multiNetCfgMap.
     */
    override val dnnParams: DnnParams get() {
        val dnnParamsBuilder = DnnParamsBuilder()
        correctedModels.forEach {
            val multiNetCfg = multiNetCfgMap[it.netInfo.name]!!
            val network = Linker.createNetwork(
                DnnParamsNetConfig(
                    multiNetCfg.inputPersistency,
                    it.netInfo.name,
                    multiNetCfg.netType,
                    multiNetCfg.ordinal,
                    multiNetCfg.placeholdersSerInfo
                ), it.graph, forceOrdinalToZero = true
            )
            dnnParamsBuilder.networks().network.add(network)
        }
        // The memory reservation is added once, after every network has been added.
        dnnParamsBuilder.addMemoryReservation(
            totalRequiredStaticMemory,
            requiredDynamicMemory,
            cfg.reservedMemory,
            cfg.totalMemSize
        )
        return dnnParamsBuilder.dnnParams!!
    }

    /**
     * The report gets the per-network sizes taken before correction, together with the corrected
     * models.
     */
    override fun memoryReport(): MemoryReportMulti = MemoryReportMulti.create(
        cfg.multinetDirName,
        cfg.suffix,
        outputDir.path,
        multiNetCfgMap,
        dynamicMemories,
        staticMemories,
        requiredDynamicMemory,
        correctedModels,
        inputPersistency,
        reportMemoryUnit,
        cfg.totalMemSize,
        cfg.reservedMemory
    )

    /**
     * An inner class, because the ordinal lookup needs the outer multiNetCfgMap. All three fields
     * are evaluated eagerly at construction.
     */
    inner class Model(val graph: NnGraph) : MemoryModel {
        val allocInfo = UniGraphUtils.getAllocationInfo(graph)!!
        val netInfo = UniGraphUtils.getNetInfo(graph)!!
        val ordinal = multiNetCfgMap[netInfo.name]!!.ordinal

        override fun allocInfo(): NetAllocationInfo {
            return allocInfo
        }

        override fun netInfo(): NetInfo {
            return netInfo
        }

        // Only UniLayerConst nodes are scanned. Layers without a tensor table are skipped, and
        // only entries of type ConstTensorTableEntry are kept.
        fun constEntries(): List<ConstTensorTableEntry> {
            return graph.nodes.filterIsInstance<UniLayerConst>()
                .mapNotNull {
                    ExtendedProperties.TensorTableProperty.valueFrom(it)
                }.flatten().filterIsInstance<ConstTensorTableEntry>()
        }
    }
}
