// Stand-in for the outside altair conversion steps: scheduling and allocation of a fused net, loading
// and writing nets as model files. The scheduler keeps the graph's own (topological) layer order;
// the allocator gives each output its bytes (elements times the bits of its type, rounded up to
// bytes): a const's in static memory at the top of the chip's memory, any other's in dynamic memory
// right below it. A tensor is allocated once: further outputs of a fused layer that stand for the
// same inner port take no memory.
package altair.dnn.convert.main

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.model.net.action.PassOnAction
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.common.serialization.unimodel.UniGraphLoader
import altair.dnn.convert.mem.allocation.Allocated
import altair.dnn.convert.mem.allocation.NetWithAllocations
import altair.dnn.convert.mem.allocation.NetWithScheduling
import altair.dnn.convert.mem.allocation.Schedule
import altair.dnn.convert.mem.allocation.netAllocationInfo
import conversion.Component
import conversion.Format
import conversion.FormatCast
import conversion.StandardComponent
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent
import execution_model.TensorId
import execution_model.outputTensorId
import java.io.File
import uni.model.model.uni.layer.UniLayerConst
import uni_extensions.Serializer
import uni_extensions.common.allocation.AllocationData
import uni_extensions.common.allocation.OutputAllocation

class SchedulingStep(val cfg: TaskConvertNetConfig, desc: FeComponent) :
    StandardComponent<FlnNet, NetWithScheduling>(desc, FormatCast(Format.FlnNet), FormatCast(Format.NetWithScheduling)) {
    override fun execute(source: FlnNet) = schedule(source)

    companion object {
        fun schedule(net: FlnNet) = NetWithScheduling(net, Schedule(net.layerNet.graph.layerNode.map { it.name }))
    }
}

class AllocationsStep(val cfg: TaskConvertNetConfig, desc: FeComponent) :
    StandardComponent<NetWithScheduling, NetWithAllocations>(desc, FormatCast(Format.NetWithScheduling), FormatCast(Format.NetWithAllocations)) {
    override fun execute(source: NetWithScheduling) = allocate(source, cfg.totalMemSize())

    companion object {
        fun allocate(net: NetWithScheduling, totalMemSize: Int): NetWithAllocations {
            val layers = net.flnNet().layerNet.graph.layerNode.associateBy { it.name }
            val tensors = HashSet<TensorId>()
            val outputs = net.schedule().order.associateWith { n ->
                val l = layers.getValue(n)
                AllocationData(l.outShapes.mapIndexed { i, s ->
                    val bytes = if (!tensors.add(outputTensorId(l, i))) 0
                        else ((s.product().toLong() * (l.outDtypes.getOrNull(i)?.valueNBits ?: 32) + 7) / 8).toInt()
                    if (l is UniLayerConst) OutputAllocation(0, bytes, n) else OutputAllocation(bytes, 0, n)
                })
            }
            return NetWithAllocations(net.flnNet(), net.schedule(), Allocated(outputs, netAllocationInfo(outputs.values, totalMemSize)))
        }
    }
}

/** Graph [TaskConvertNetConfig.graphIndex] of the input model file. */
class LoadUniToLayerNet(val cfg: TaskConvertNetConfig, desc: FeComponent) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult) = SuccessfulResult(load(cfg))

    companion object {
        fun load(cfg: TaskConvertNetConfig) = Serializer.load(cfg.inputFile().path).let { m ->
            LayerNet(m.uniGraphs.first { it.ordinal == cfg.graphIndex().toInt() }, m.metadata)
        }
    }
}

/** The input model file's net, scheduled anew. */
object LoadUniToFlnNetWithSchedule {
    fun component(cfg: TaskConvertNetConfig): Component = object : Component(FeComponent.UniModelFile__NetWithScheduling) {
        override fun execute(previousStep: SuccessfulResult) = SuccessfulResult(SchedulingStep.schedule(FlnNet(LoadUniToLayerNet.load(cfg))))
    }
}

/** The input model file's net, scheduled and allocated anew. */
object LoadUniToFlnNetWithAllocations {
    fun component(cfg: TaskConvertNetConfig): Component = object : Component(FeComponent.UniModelFile__NetWithAllocations) {
        override fun execute(previousStep: SuccessfulResult) =
            SuccessfulResult(AllocationsStep.allocate(SchedulingStep.schedule(FlnNet(LoadUniToLayerNet.load(cfg))), cfg.totalMemSize()))
    }
}

/** Writes the layer net or fused net to `<out>/<net>.um.pb`; the file is passed on. */
class ResultToFile(val cfg: TaskConvertNetConfig, desc: FeComponent) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult) = previousStep.value.let { net ->
        val layerNet = if (net is FlnNet) net.layerNet else net as LayerNet
        SuccessfulResult(Serializer.save(UniGraphBuilder.layerNetToUniModel(layerNet), cfg.outputDir().path, cfg.netName()))
    }
}

/** Fused nets as `<dir>/<baseName>.um.pb`; the stand-in's fused net holds no schedule, so `withSchedule` changes nothing. */
object FlnNetBuilder {
    fun saveUniPb(net: FlnNet, dir: File, baseName: String, @Suppress("UNUSED_PARAMETER") withSchedule: Boolean): File =
        Serializer.save(UniGraphBuilder.layerNetToUniModel(net.layerNet), dir.path, baseName)

    fun loadUniPb(dir: File, baseName: String, @Suppress("UNUSED_PARAMETER") withSchedule: Boolean) =
        FlnNet(UniGraphLoader.loadUniGraph(Serializer.load(File(dir, "$baseName.um.pb").path).uniGraphs.first()))
}

/** A plain stand-in that passes the net on. */
class SemanticsValidator : PassOnAction()
