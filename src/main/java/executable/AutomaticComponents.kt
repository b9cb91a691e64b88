/*
 * Registers the components that convert between data formats, each keyed by an FeComponent
 * descriptor, and adds extension functions that turn an FlnNet or a NetWithAllocations into a
 * UniModel and then into an NnGraph. Each SimpleComponentMaker pairs a descriptor with a lambda
 * that builds the component from a config and the descriptor. Every path to an NnGraph goes
 * through a UniModel: the FlnNet becomes a LayerNet, then a UniModel, and DorsaTo reads that
 * model.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.main.LoadUniToFlnNetWithAllocations
import altair.dnn.convert.main.LoadUniToFlnNetWithSchedule
import altair.dnn.convert.main.LoadUniToLayerNet
import altair.dnn.convert.main.ResultToFile
import altair.dnn.convert.mem.allocation.AllocatorHelper
import altair.dnn.convert.mem.allocation.NetWithAllocations

import conversion.ComponentsRegistry
import conversion.fe.FeComponent

import graph.NnGraph

import dorsaTo.DorsaTo

@Suppress("FunctionName")
fun registerAutomaticComponents(list: ComponentsRegistry<FeComponent>) {
    // Lambdas that name a parameter with an underscore ignore the config or the descriptor,
    // because their component needs neither.
    SimpleComponentMaker(FeComponent.UniModelFile__NnGraph) { cfg, desc -> LoadUniModel(cfg, desc) }
        .register(list)

    SimpleComponentMaker(FeComponent.NnGraph__UniModelFile) { cfg, _ -> WriteNnGraph(cfg) }
        .register(list)
    SimpleComponentMaker(FeComponent.NnGraph__LayerNet) { _, _ -> NnGraph_to_LayerNet() }
        .register(list)
    SimpleComponentMaker(FeComponent.NnGraph__FlnNet) { _, _ -> NnGraph_to_FlnNet() }
        .register(list)
    SimpleComponentMaker(FeComponent.LayerNet__NnGraph) { _, _ -> LayerNet_to_NnGraph() }
        .register(list)
    SimpleComponentMaker(FeComponent.FlnNet__NnGraph) { _, desc -> FlnNet_to_NnGraph(desc) }
        .register(list)

    SimpleComponentMaker(FeComponent.UniModelFile__LayerNet) { cfg, desc -> LoadUniToLayerNet(cfg, desc) }
        .register(list)
    // Both UniModelFile loaders build their component through a factory, given only the config.
    SimpleComponentMaker(FeComponent.UniModelFile__NetWithAllocations) { cfg, _ -> LoadUniToFlnNetWithAllocations.component(cfg) }
        .register(list)
    SimpleComponentMaker(FeComponent.UniModelFile__NetWithScheduling) { cfg, _ -> LoadUniToFlnNetWithSchedule.component(cfg) }
        .register(list)
    SimpleComponentMaker(FeComponent.NetWithScheduling__NnGraph) { _, _ -> NetWithScheduling_to_NnGraph() }
        .register(list)
    SimpleComponentMaker(FeComponent.NetWithAllocations__NnGraph) { _, desc -> NetWithAllocations_to_NnGraph(desc) }
        .register(list)


    SimpleComponentMaker(FeComponent.NetWithScheduling__UniModelFile) { cfg, _ -> NetWithScheduling_to_UniModelFile(cfg) }
        .register(list)

    // The same ResultToFile class writes either a LayerNet or an FlnNet to a file, depending on
    // the descriptor it receives.
    SimpleComponentMaker(FeComponent.LayerNet__UniModelFile) { cfg, desc -> ResultToFile(cfg, desc) }
        .register(list)
    SimpleComponentMaker(FeComponent.FlnNet__UniModelFile) { cfg, desc -> ResultToFile(cfg, desc) }
        .register(list)
}

fun FlnNet.toUniModel(): uni.model.model.UniModel =
    UniGraphBuilder.layerNetToUniModel(UniGraphBuilder.flnNetToLayerNet(this))

/**
 * Only the first graph that DorsaTo produces is kept, and first() throws if it produces none.
 */
fun FlnNet.toNnGraph(): NnGraph = DorsaTo(toUniModel()).nnGraphs.first()

/**
 * Builds the UniModel with its allocation data and any extra metadata, then loads it through
 * DorsaTo.fromUniModel rather than the constructor used for FlnNet.
 */
fun NetWithAllocations.toNnGraph(extraMetaData: Map<String, String> = mapOf()): NnGraph =
    DorsaTo.fromUniModel(toUniModel(extraMetaData)).nnGraphs.first()

/**
 * Allocation data must be derived before the model is built, because layerNetToUniModel takes it
 * as an argument alongside the metadata.
 */
fun NetWithAllocations.toUniModel(extraMetaData: Map<String, String> = mapOf()): uni.model.model.UniModel {
    // The memory-manager allocation is computed from this net's allocated() result and its
    // schedule.
    val allocation =
        AllocatorHelper.getMemoryManagerAllocation(this.allocated(), this.schedule())
    // Combines that allocation with the FlnNet and the same schedule into the data that is
    // embedded in the model.
    val allocationsData =
        AllocatorHelper.getAllocationsData(allocation, this.flnNet(), this.schedule())
    // The !! throws a NullPointerException if the builder returns null.
    return UniGraphBuilder.layerNetToUniModel(
        UniGraphBuilder.flnNetToLayerNet(this.flnNet()),
        0,
        true,
        extraMetaData, allocationsData
    )!!
}
