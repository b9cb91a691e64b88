/*
 * Fills a components registry with factories for the front-end net conversion, one per FeComponent
 * key. LayerNetActionComponentMaker entries take a lambda that receives the task configuration and
 * builds a visualizer, replacer or validator. NnGraphReplacerMaker entries take a lambda that
 * receives an NnGraph and passes it to the replacer's constructor. Several replacer classes are
 * registered under two different keys, and each key gets its own lambda that constructs a new
 * instance.
 */
package executable

import altair.dnn.common.model.net.action.ShapesValidator
import altair.dnn.convert.main.SemanticsValidator
import altair.dnn.convert.net.replace.AddValueReplacer
import altair.dnn.convert.net.replace.BatchAxisRemoverReplacer
import altair.dnn.convert.net.replace.BatchNormBroadcastingSupportReplacer
import altair.dnn.convert.net.replace.BatchNormReplacer
import altair.dnn.convert.net.replace.BiasScalarReplacer
import altair.dnn.convert.net.replace.BroadcastToReshapeReplacer
import altair.dnn.convert.net.replace.ConstReshapeReplacer
import altair.dnn.convert.net.replace.ConstSharingReplacer
import altair.dnn.convert.net.replace.Conv2dTransposeToConv2dReplacer
import altair.dnn.convert.net.replace.ConvGroupUnzipReplacer
import altair.dnn.convert.net.replace.ConvGroupZipReplacer
import altair.dnn.convert.net.replace.DmConv2dReplacer
import altair.dnn.convert.net.replace.FcReplacer
import altair.dnn.convert.net.replace.IdentityRemovalReplacer
import altair.dnn.convert.net.replace.LayerNormReplacer
import altair.dnn.convert.net.replace.MMBToConvReplacer
import altair.dnn.convert.net.replace.PlaceholderSerInfoReplacer
import altair.dnn.convert.net.replace.PolyphaseConvReplacer
import altair.dnn.convert.net.replace.RegVisCreator
import altair.dnn.convert.net.replace.ReshapeBroadcastingSupportReplacer
import altair.dnn.convert.net.replace.ReshapeRemoverReplacers
import altair.dnn.convert.net.replace.SemanticsReplacer
import altair.dnn.convert.net.replace.SigmoidMulReplacer
import altair.dnn.convert.net.replace.SplitToSliceReplacer
import altair.dnn.convert.net.replace.TopKReplacer
import altair.dnn.convert.net.replace.VisCreator
import altair.dnn.convert.net.replace.quantization.ConstsQuantization
import altair.dnn.convert.net.replace.quantization.QuantizationValidator
import altair.dnn.convert.net.replace.quantization.SplitConstsWithMultipleQuantRules
import altair.dnn.convert.net.replace.tilereplacer.TileReplacer

import conversion.ComponentsRegistry
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent

import graph.NnGraph

import replacers.AddDevNull
import replacers.AvgPoolToReduceMeanReplacer
import replacers.Conv2dStrideKReplacer
import replacers.ConvPadJoinerKReplacer
import replacers.MaxPoolToReduceMaxKReplacer
import replacers.PadTo1dKReplacer
import replacers.PropagateQuantization
import replacers.ReduceIdentityReplacer
import replacers.SliceTo1dKReplacer
import replacers.SoftmaxAxisReplacer
import replacers.StrideSliceSqueezeExpandKReplacer
import replacers.UpSampling2DKReplacer

/**
 * Builds a visualization step from the task configuration. cfg.createGraphVis() and
 * cfg.outputDir() are passed straight to VisCreator.apply, and the suffix argument becomes the
 * given suffix followed by cfg.outputSuffix(); for example, "_cream" with an output suffix of
 * "_v2" yields "_cream_v2". cleanConsts defaults to true when a caller omits it.
 */
private fun makeVis(cfg: TaskConvertNetConfig, suffix: String, cleanConsts: Boolean = true): RegVisCreator =
    VisCreator.apply(cfg.createGraphVis(), cfg.outputDir(), suffix + cfg.outputSuffix(), cleanConsts)

/**
 * Registers every front-end factory into list and returns nothing. It reads no configuration and
 * no graph itself: cfg and graph exist only as lambda parameters, supplied whenever a maker
 * invokes its factory.
 */
fun registerLayerNetComponents(list: ComponentsRegistry<FeComponent>) {
    // Inside this block list is the implicit receiver, and the function refers to list nowhere
    // else, so the register() calls below are the only way entries reach the registry.
    with(list) {
        // The six visualizer keys differ only in their file suffix and the cleanConsts flag. Every
        // one passes false except VisCream, so VisCream is the only one that keeps makeVis's
        // default of true.
        LayerNetActionComponentMaker(FeComponent.VisVanilla      ) { cfg -> makeVis(cfg, "_vanilla", false) }.register()
        // Relies on the default cleanConsts of true, unlike the other five visualizers registered
        // around it.
        LayerNetActionComponentMaker(FeComponent.VisCream        ) { cfg -> makeVis(cfg, "_cream"   ) }.register()
        LayerNetActionComponentMaker(FeComponent.VisAfterSemantics) { cfg -> makeVis(cfg, "_semantics_rep", false) }.register()
        LayerNetActionComponentMaker(FeComponent.VisBeforeFln    ) { cfg -> makeVis(cfg, "_before_fln", false) }.register()
        LayerNetActionComponentMaker(FeComponent.VisAfterQuantVanilla) { cfg -> makeVis(cfg, "_quant_vanilla", false) }.register()
        LayerNetActionComponentMaker(FeComponent.VisAfterQuantCream  ) { cfg -> makeVis(cfg, "_quant_cream"   , false) }.register()

        // Replacers
        LayerNetActionComponentMaker(FeComponent.BatchAxisRemoverReplacer) { _ ->
            BatchAxisRemoverReplacer()
        }.register()
        // Factories that name their parameter _ ignore the configuration entirely. Each call
        // builds a fresh no-argument instance, so no state carries over between invocations.
        LayerNetActionComponentMaker(FeComponent.SplitConstsWithMultipleQuantRules) { _ ->
            SplitConstsWithMultipleQuantRules()
        }.register()
        LayerNetActionComponentMaker(FeComponent.ConstsQuantization) { _ ->
            ConstsQuantization()
        }.register()
        LayerNetActionComponentMaker(FeComponent.SigmoidMulReplacer) { _ ->
            SigmoidMulReplacer()
        }.register()
        // Graph-based factory: its lambda receives the NnGraph instead of the config and hands it
        // to PropagateQuantization's constructor, binding that instance to the given graph.
        NnGraphReplacerMaker(FeComponent.QuantizationPropagation) { graph: NnGraph ->
            PropagateQuantization(graph)
        }.register()
        NnGraphReplacerMaker(FeComponent.AddDevNull) { graph: NnGraph ->
            AddDevNull(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.SemanticsReplacer) { _ ->
            SemanticsReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.ConvGroupUnzipReplacer) { _ ->
            ConvGroupUnzipReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.SemanticsValidator) { _ ->
            SemanticsValidator()
        }.register()
        LayerNetActionComponentMaker(FeComponent.Conv2dTransposeToConv2dReplacer) { _ ->
            Conv2dTransposeToConv2dReplacer()
        }.register()
        // ConstSharingReplacer is registered here and again near the end under
        // ConstSharingReplacer2. The two keys hold separate lambdas, and each lambda constructs
        // its own instance.
        LayerNetActionComponentMaker(FeComponent.ConstSharingReplacer1) { _ ->
            ConstSharingReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.BiasScalarReplacer) { _ ->
            BiasScalarReplacer()
        }.register()
        // The key is FeComponent.ConvPadJoinerReplacer, while the class constructed is
        // ConvPadJoinerKReplacer. The other K-suffixed classes below follow the same pattern, so
        // search by key when tracing an entry to its class.
        NnGraphReplacerMaker(FeComponent.ConvPadJoinerReplacer) { graph: NnGraph ->
            ConvPadJoinerKReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.ConvGroupZipReplacer) { _ ->
            ConvGroupZipReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.FcReplacer) { _ ->
            FcReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.MMBToConvReplacer) { _ ->
            MMBToConvReplacer()
        }.register()
        // One of the few factories that use cfg. placeholdersSerInfo() is read each time this
        // lambda runs, and the result is passed to PlaceholderSerInfoReplacer.apply rather than to
        // a constructor.
        LayerNetActionComponentMaker(FeComponent.PlaceholderSerInfoReplacer) { cfg ->
            PlaceholderSerInfoReplacer.apply(cfg.placeholdersSerInfo())
        }.register()
        NnGraphReplacerMaker(FeComponent.SoftmaxAxisReplacer) { graph: NnGraph ->
            SoftmaxAxisReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.TopKReplacer) { _ ->
            TopKReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.LayerNormReplacer) { _ ->
            LayerNormReplacer()
        }.register()
        NnGraphReplacerMaker(FeComponent.UpSampling2DReplacer) { graph: NnGraph ->
            UpSampling2DKReplacer(graph)
        }.register()
        NnGraphReplacerMaker(FeComponent.ReduceIdentityReplacer) { graph: NnGraph ->
            ReduceIdentityReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.BroadcastToReshapeReplacer) { _ ->
            BroadcastToReshapeReplacer()
        }.register()
        NnGraphReplacerMaker(FeComponent.AvgPoolToReduceMeanReplacer) { graph: NnGraph ->
            AvgPoolToReduceMeanReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.SplitToSliceReplacer) { _ ->
            SplitToSliceReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.PolyphaseConvReplacer) { _ ->
            PolyphaseConvReplacer()
        }.register()
        // TileReplacer takes cfg.tilingConfig() at construction. A change to the tiling settings
        // is picked up on the next invocation of this factory, not by an instance that already
        // exists.
        LayerNetActionComponentMaker(FeComponent.TileReplacer) { cfg ->
            TileReplacer(cfg.tilingConfig())
        }.register()
        NnGraphReplacerMaker(FeComponent.Conv2dStrideReplacer) { graph: NnGraph ->
            Conv2dStrideKReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.DmConv2dReplacer) { _ ->
            DmConv2dReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.ReshapeBroadcastingSupportReplacer) { _ ->
            ReshapeBroadcastingSupportReplacer()
        }.register()
        // First of two ConstReshapeReplacer keys. The second, ConstReshapeReplacer2, is registered
        // after BatchNormReplacer and BatchNormBroadcastingSupportReplacer.
        LayerNetActionComponentMaker(FeComponent.ConstReshapeReplacer1) { _ ->
            ConstReshapeReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.BatchNormReplacer) { _ ->
            BatchNormReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.BatchNormBroadcastingSupportReplacer) { _ ->
            BatchNormBroadcastingSupportReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.ConstReshapeReplacer2) { _ ->
            ConstReshapeReplacer()
        }.register()
        // ReshapeRemoverReplacers is also registered twice, under ReshapeRemoverReplacers1 and
        // ReshapeRemoverReplacers2, with AddValueReplacer registered between the two.
        LayerNetActionComponentMaker(FeComponent.ReshapeRemoverReplacers1) { _ ->
            ReshapeRemoverReplacers()
        }.register()
        LayerNetActionComponentMaker(FeComponent.AddValueReplacer) { _ ->
            AddValueReplacer()
        }.register()
        LayerNetActionComponentMaker(FeComponent.ReshapeRemoverReplacers2) { _ ->
            ReshapeRemoverReplacers()
        }.register()
        // SliceTo1dKReplacer, PadTo1dKReplacer and MaxPoolToReduceMaxKReplacer all receive the
        // graph in their constructors. Each is therefore tied to the NnGraph its factory was
        // invoked with.
        NnGraphReplacerMaker(FeComponent.SliceTo1dReplacer) { graph: NnGraph ->
            SliceTo1dKReplacer(graph)
        }.register()
        NnGraphReplacerMaker(FeComponent.PadTo1dReplacer) { graph: NnGraph ->
            PadTo1dKReplacer(graph)
        }.register()
        NnGraphReplacerMaker(FeComponent.MaxPoolToReduceMaxReplacer) { graph: NnGraph ->
            MaxPoolToReduceMaxKReplacer(graph)
        }.register()
        LayerNetActionComponentMaker(FeComponent.IdentityRemovalReplacer) { _ ->
            IdentityRemovalReplacer()
        }.register()
        NnGraphReplacerMaker(FeComponent.StrideSliceSqueezeExpandReplacer) { graph: NnGraph ->
            StrideSliceSqueezeExpandKReplacer(graph)
        }.register()
        // Second ConstSharingReplacer key. It builds an instance independent of the one produced
        // for ConstSharingReplacer1.
        LayerNetActionComponentMaker(FeComponent.ConstSharingReplacer2) { _ ->
            ConstSharingReplacer()
        }.register()
        // QuantizationValidator is built from cfg.toLayerReplacersCfg(), a value derived from the
        // task configuration rather than the configuration object itself.
        LayerNetActionComponentMaker(FeComponent.QuantizationValidator) { cfg ->
            QuantizationValidator(cfg.toLayerReplacersCfg())
        }.register()
        // Last entry registered. ShapesValidator comes from the common model action package and
        // takes no configuration.
        LayerNetActionComponentMaker(FeComponent.ShapesValidator) { _ ->
            ShapesValidator()
        }.register()
    }
}
