/*
 * Registers the front-end conversion steps into a component registry, one maker per FeComponent
 * key. Most entries use SimpleComponentMaker with a constructor reference or a lambda taking the
 * config and description, while the fuse replacer alone goes through NnGraphReplacerMaker. Each
 * Fln replacer is wrapped in FlnReplacerExecutor together with the config and description.
 */
package executable

import altair.dnn.convert.main.AllocationsStep
import altair.dnn.convert.main.SchedulingStep
import altair.dnn.convert.net.replace.flnreplacer.FlnFixReplacer
import altair.dnn.convert.net.replace.flnreplacer.FlnIdentityAddReplacer
import altair.dnn.convert.net.replace.flnreplacer.FlnPlaceholderReplacer
import altair.dnn.convert.net.replace.flnreplacer.FlnQTypeReplacer
import altair.dnn.convert.net.replace.flnreplacer.FlnTransformReplacer
import conversion.ComponentsRegistry
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent
import jalvoNo.FuseLayersReplacer
import graph.NnGraph

fun registerFlnComponents(list: ComponentsRegistry<FeComponent>) {
    // Each lambda builds a new replacer object every time the maker invokes it, so no replacer
    // instance is shared between the executors it produces. CheckFlnReadWrite receives the config
    // both directly and through its executor.
    arrayOf(
        SimpleComponentMaker(FeComponent.Scheduling, ::SchedulingStep),
        SimpleComponentMaker(FeComponent.Allocation, ::AllocationsStep),
        SimpleComponentMaker(FeComponent.Linking, ::Linker),
        NnGraphReplacerMaker(FeComponent.FlnFuseReplacer, ::FuseLayersReplacer),
        SimpleComponentMaker(FeComponent.FlnFixReplacer) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, FlnFixReplacer())
        },
        SimpleComponentMaker(FeComponent.FlnQTypeReplacer) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, FlnQTypeReplacer())
        },
        SimpleComponentMaker(FeComponent.FlnPlaceholderReplacer) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, FlnPlaceholderReplacer())
        },
        SimpleComponentMaker(FeComponent.FlnTransformReplacer) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, FlnTransformReplacer())
        },
        SimpleComponentMaker(FeComponent.FlnIdentityAddReplacer) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, FlnIdentityAddReplacer())
        },
        SimpleComponentMaker(FeComponent.CheckFlnReadWrite) { cfg, desc ->
            FlnReplacerExecutor(desc, cfg, CheckFlnReadWrite(cfg)) },
        SimpleComponentMaker(FeComponent.WriteBackToFrameworkData, ::WriteBackToFrameworkData)

    ).forEach { it.register(list) }
}
