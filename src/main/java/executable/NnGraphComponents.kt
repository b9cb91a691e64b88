/*
 * Builds the NnGraph-related components and adds each one to the given registry under its own
 * FeComponent key. SimpleComponentMaker receives a lambda that gets the task config and the
 * description and returns the component. NnGraphReplacerMaker instead receives a lambda that gets
 * the graph to rewrite and returns a replacer for it.
 */
@file:JvmName("NnGraphComponentsKt")

package executable

import conversion.ComponentsRegistry
import conversion.fe.FeComponent
import kgraph.ConnectedGraphValidator
import kgraph.EmptyGraphValidator
import replacers.ConvPreluMlKReplacer
import replacers.MatMulKReplacer
import replacers.MatmulReshapeActivationKReplacer
import replacers.MinMaxOpenEndedReplacer
import replacers.NegToSub
import replacers.ReluMergerKReplacer
import replacers.RemoveRedundantLayers
import replacers.ValidateShapesSameAsScala
import validators.QuantizationValidator
import validators.ValidateConstValues

/**
 * Make components related with the NnGraph class and register them in the given registry.
 */
fun registerNnGraphComponents(list: ComponentsRegistry<FeComponent>) {
    // A single component runs both the empty-graph check and the connectivity check on the same
    // graph.
    SimpleComponentMaker(FeComponent.ValidateGraphNotEmptyAndConnected) { _, desc ->
        NnGraphValidatorExecutor(desc, EmptyGraphValidator(), ConnectedGraphValidator())
    }.register(list)
    SimpleComponentMaker(FeComponent.ValidateShapesBeforeStarting) { cfg, desc ->
        ValidateShapesSameAsScala(cfg, desc)
    }.register(list)
    // The lambda receives the graph and builds a fresh replacer for that graph each time the
    // component runs.
    NnGraphReplacerMaker(FeComponent.RemoveRedundantLayers) {
        RemoveRedundantLayers(it)
    }.register(list)
    NnGraphReplacerMaker(FeComponent.NegToSubZeroReplacer) {
        NegToSub(it)
    }.register(list)

    NnGraphReplacerMaker(FeComponent.MinMaxOpenEndedReplacer) {
        MinMaxOpenEndedReplacer(it)
    }.register(list)

    // The task config is ignored here, so the const value check depends only on the description.
    SimpleComponentMaker(FeComponent.ValidateConstValues) { _, desc ->
        ValidateConstValues.asComponent(desc)
    }.register(list)
    // Unlike the const value check, the quantization check also receives the task config.
    SimpleComponentMaker(FeComponent.ValidateQuantizations) { cfg, desc ->
        QuantizationValidator.asComponent(cfg, desc)
    }.register(list)
    NnGraphReplacerMaker(FeComponent.MatmulReshapeActivationReplacer) {
        MatmulReshapeActivationKReplacer(it)
    }.register(list)
    NnGraphReplacerMaker(FeComponent.ReluMergerReplacer) {
        ReluMergerKReplacer(it)
    }.register(list)
    NnGraphReplacerMaker(FeComponent.MatMulReplacer) {
        MatMulKReplacer(it)
    }.register(list)
    NnGraphReplacerMaker(FeComponent.ConvPreluMlReplacer) {
        ConvPreluMlKReplacer(it)
    }.register(list)
}
