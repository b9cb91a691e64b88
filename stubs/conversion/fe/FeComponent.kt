// Stand-in for the outside conversion framework: the front end's steps, in pipeline order.
package conversion.fe

import conversion.ComponentDescription
import conversion.Format
import conversion.Format.*
import conversion.Phase
import conversion.Phase.*

/** Steps on one format keep it; the format bridges (Auto) come last and are named after their formats. */
enum class FeComponent(override val phase: Phase, override val sourceFormat: Format, override val targetFormat: Format = sourceFormat) :
    ComponentDescription {
    Startup(Init, UniModelFile),
    ValidateGraphNotEmptyAndConnected(Replace, NnGraph), ValidateShapesBeforeStarting(Replace, NnGraph), RemoveRedundantLayers(Replace, NnGraph),
    NegToSubZeroReplacer(Replace, NnGraph), MinMaxOpenEndedReplacer(Replace, NnGraph), ValidateConstValues(Replace, NnGraph),
    ValidateQuantizations(Replace, NnGraph), MatmulReshapeActivationReplacer(Replace, NnGraph), ReluMergerReplacer(Replace, NnGraph),
    MatMulReplacer(Replace, NnGraph), ConvPreluMlReplacer(Replace, NnGraph),
    VisVanilla(Replace, LayerNet), BatchAxisRemoverReplacer(Replace, LayerNet), SplitConstsWithMultipleQuantRules(Replace, LayerNet),
    ConstsQuantization(Replace, LayerNet), VisAfterQuantVanilla(Replace, LayerNet), SigmoidMulReplacer(Replace, LayerNet),
    QuantizationPropagation(Replace, NnGraph), AddDevNull(Replace, NnGraph), VisAfterQuantCream(Replace, LayerNet),
    SemanticsReplacer(Replace, LayerNet), VisAfterSemantics(Replace, LayerNet), ConvGroupUnzipReplacer(Replace, LayerNet),
    SemanticsValidator(Replace, LayerNet), Conv2dTransposeToConv2dReplacer(Replace, LayerNet), ConstSharingReplacer1(Replace, LayerNet),
    BiasScalarReplacer(Replace, LayerNet), ConvPadJoinerReplacer(Replace, NnGraph), ConvGroupZipReplacer(Replace, LayerNet),
    FcReplacer(Replace, LayerNet), MMBToConvReplacer(Replace, LayerNet), PlaceholderSerInfoReplacer(Replace, LayerNet),
    SoftmaxAxisReplacer(Replace, NnGraph), TopKReplacer(Replace, LayerNet), LayerNormReplacer(Replace, LayerNet),
    UpSampling2DReplacer(Replace, NnGraph), ReduceIdentityReplacer(Replace, NnGraph), BroadcastToReshapeReplacer(Replace, LayerNet),
    AvgPoolToReduceMeanReplacer(Replace, NnGraph), SplitToSliceReplacer(Replace, LayerNet), PolyphaseConvReplacer(Replace, LayerNet),
    TileReplacer(Replace, LayerNet), Conv2dStrideReplacer(Replace, NnGraph), DmConv2dReplacer(Replace, LayerNet),
    ReshapeBroadcastingSupportReplacer(Replace, LayerNet), ConstReshapeReplacer1(Replace, LayerNet), BatchNormReplacer(Replace, LayerNet),
    BatchNormBroadcastingSupportReplacer(Replace, LayerNet), ConstReshapeReplacer2(Replace, LayerNet), ReshapeRemoverReplacers1(Replace, LayerNet),
    AddValueReplacer(Replace, LayerNet), ReshapeRemoverReplacers2(Replace, LayerNet), SliceTo1dReplacer(Replace, NnGraph),
    PadTo1dReplacer(Replace, NnGraph), MaxPoolToReduceMaxReplacer(Replace, NnGraph), IdentityRemovalReplacer(Replace, LayerNet),
    StrideSliceSqueezeExpandReplacer(Replace, NnGraph), ConstSharingReplacer2(Replace, LayerNet), QuantizationValidator(Replace, LayerNet),
    ShapesValidator(Replace, LayerNet), VisCream(Replace, LayerNet), VisBeforeFln(Replace, LayerNet),
    FlnFuseReplacer(Fln, NnGraph), FlnFixReplacer(Fln, FlnNet), FlnQTypeReplacer(Fln, FlnNet), FlnPlaceholderReplacer(Fln, FlnNet),
    FlnTransformReplacer(Fln, FlnNet), FlnIdentityAddReplacer(Fln, FlnNet), CheckFlnReadWrite(Fln, FlnNet),
    Scheduling(Memory, FlnNet, NetWithScheduling), Allocation(Memory, NetWithScheduling, NetWithAllocations),
    WriteBackToFrameworkData(Memory, NetWithAllocations), Linking(Link, NetWithAllocations, FlnModelFile),
    UniModelFile__NnGraph(Auto, UniModelFile, NnGraph), NnGraph__UniModelFile(Auto, NnGraph, UniModelFile),
    NnGraph__LayerNet(Auto, NnGraph, LayerNet), NnGraph__FlnNet(Auto, NnGraph, FlnNet), LayerNet__NnGraph(Auto, LayerNet, NnGraph),
    FlnNet__NnGraph(Auto, FlnNet, NnGraph), UniModelFile__LayerNet(Auto, UniModelFile, LayerNet),
    UniModelFile__NetWithAllocations(Auto, UniModelFile, NetWithAllocations), UniModelFile__NetWithScheduling(Auto, UniModelFile, NetWithScheduling),
    NetWithScheduling__NnGraph(Auto, NetWithScheduling, NnGraph), NetWithScheduling__UniModelFile(Auto, NetWithScheduling, UniModelFile),
    LayerNet__UniModelFile(Auto, LayerNet, UniModelFile), FlnNet__UniModelFile(Auto, FlnNet, UniModelFile),
    NetWithAllocations__NnGraph(Auto, NetWithAllocations, NnGraph),
}
