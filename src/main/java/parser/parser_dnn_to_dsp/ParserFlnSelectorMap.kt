/*
 * Maps each FlnType the DNN-to-DSP parser handles to the FlnParser that turns a node of that type
 * into an FlnInfoLogic. The singleton builds one parser instance per type, once, and gives that
 * same instance to every caller. Parsers such as ArgMaxParser keep the model, node and layer in
 * fields, so those values carry over from one exec call to the next. Callers can list the
 * registered types or fetch a parser by type, and a type with no entry gives null rather than an
 * error.
 */
package parser.parser_dnn_to_dsp

import dsp.common.enums.FlnType

import parser.parser_dnn_to_dsp.flnsParses.ArgMaxParser
import parser.parser_dnn_to_dsp.flnsParses.AvgPoolParser
import parser.parser_dnn_to_dsp.flnsParses.BatchNormParser
import parser.parser_dnn_to_dsp.flnsParses.BinaryFusedParser
import parser.parser_dnn_to_dsp.flnsParses.BinaryOpParser
import parser.parser_dnn_to_dsp.flnsParses.BoxDecodingParser
import parser.parser_dnn_to_dsp.flnsParses.BroadcastParser
import parser.parser_dnn_to_dsp.flnsParses.CastParser
import parser.parser_dnn_to_dsp.flnsParses.ClipParser
import parser.parser_dnn_to_dsp.flnsParses.ConcatParser
import parser.parser_dnn_to_dsp.flnsParses.ConvGrOptQrQParser
import parser.parser_dnn_to_dsp.flnsParses.ConvGrQrQParser
import parser.parser_dnn_to_dsp.flnsParses.ConvQrQParser
import parser.parser_dnn_to_dsp.flnsParses.ConvTransposeQrQParser
import parser.parser_dnn_to_dsp.flnsParses.CopyParser
import parser.parser_dnn_to_dsp.flnsParses.ExpParser
import parser.parser_dnn_to_dsp.flnsParses.FalseFlnParser
import parser.parser_dnn_to_dsp.flnsParses.FirstConvQrQParser
import parser.parser_dnn_to_dsp.flnsParses.FullyConnectedParser
import parser.parser_dnn_to_dsp.flnsParses.GatherParser
import parser.parser_dnn_to_dsp.flnsParses.LayerNormalizationParser
import parser.parser_dnn_to_dsp.flnsParses.MatrixMulParser
import parser.parser_dnn_to_dsp.flnsParses.MaxPoolingParser
import parser.parser_dnn_to_dsp.flnsParses.NmsObbParser
import parser.parser_dnn_to_dsp.flnsParses.NmsParser
import parser.parser_dnn_to_dsp.flnsParses.NonLinActFuncParser
import parser.parser_dnn_to_dsp.flnsParses.OutputParser
import parser.parser_dnn_to_dsp.flnsParses.PReluParser
import parser.parser_dnn_to_dsp.flnsParses.PadParser
import parser.parser_dnn_to_dsp.flnsParses.PlaceHolderParser
import parser.parser_dnn_to_dsp.flnsParses.ReduceSumParser
import parser.parser_dnn_to_dsp.flnsParses.ReluParser
import parser.parser_dnn_to_dsp.flnsParses.ReluXParser
import parser.parser_dnn_to_dsp.flnsParses.ReshapeParser
import parser.parser_dnn_to_dsp.flnsParses.ResizeParser
import parser.parser_dnn_to_dsp.flnsParses.SliceParser
import parser.parser_dnn_to_dsp.flnsParses.SoftMaxParser
import parser.parser_dnn_to_dsp.flnsParses.StackParser
import parser.parser_dnn_to_dsp.flnsParses.TopKParser
import parser.parser_dnn_to_dsp.flnsParses.TransformPadParser
import parser.parser_dnn_to_dsp.flnsParses.TransformParser
import parser.parser_dnn_to_dsp.flnsParses.TransformRemoveSimdParser
import parser.parser_dnn_to_dsp.flnsParses.TransposeParser
import parser.parser_dnn_to_dsp.flnsParses.UnstackParser

import unnamed.GroupNormParser

object ParserFlnSelectorMap {
    /**
     * mutableMapOf keeps insertion order, so the key set iterates in the order the init block
     * registers the types.
     */
    private val flnSelectorMap: MutableMap<FlnType, FlnParser> =
        mutableMapOf()

    /**
     * Runs once, when the object is first accessed. If a type were assigned twice, the later
     * parser would replace the earlier one.
     */
    init {
        flnSelectorMap[FlnType.AvgPool] = AvgPoolParser()
        flnSelectorMap[FlnType.BinaryOp] = BinaryOpParser()
        flnSelectorMap[FlnType.BinaryFused] = BinaryFusedParser()
        flnSelectorMap[FlnType.BoxDecoding] = BoxDecodingParser()
        flnSelectorMap[FlnType.Broadcast] = BroadcastParser()
        flnSelectorMap[FlnType.Cast] = CastParser()
        flnSelectorMap[FlnType.Concat] = ConcatParser()
        // ConvOptQReluQ is served by FirstConvQrQParser, not by a parser whose name matches the
        // type.
        flnSelectorMap[FlnType.ConvOptQReluQ] = FirstConvQrQParser()
        flnSelectorMap[FlnType.ConvGrQReluQ] = ConvGrQrQParser()
        flnSelectorMap[FlnType.ConvGrOptQReluQ] = ConvGrOptQrQParser()
        flnSelectorMap[FlnType.ConvQReluQ] = ConvQrQParser()
        flnSelectorMap[FlnType.ConvTranspose] = ConvTransposeQrQParser()
        flnSelectorMap[FlnType.Copy] = CopyParser()
        flnSelectorMap[FlnType.Exp] = ExpParser()
        flnSelectorMap[FlnType.FullyConnected] = FullyConnectedParser()
        flnSelectorMap[FlnType.Gather] = GatherParser()
        flnSelectorMap[FlnType.LayerNormalization] = LayerNormalizationParser()
        flnSelectorMap[FlnType.MaxPooling] = MaxPoolingParser()
        flnSelectorMap[FlnType.NMS] = NmsParser()
        flnSelectorMap[FlnType.NMSOBB] = NmsObbParser()
        flnSelectorMap[FlnType.NonLinActFunc] = NonLinActFuncParser()
        flnSelectorMap[FlnType.Output] = OutputParser()
        flnSelectorMap[FlnType.Placeholder] = PlaceHolderParser()
        flnSelectorMap[FlnType.Pad] = PadParser()
        flnSelectorMap[FlnType.Reshape] = ReshapeParser()
        flnSelectorMap[FlnType.Resize] = ResizeParser()
        flnSelectorMap[FlnType.Relu] = ReluParser()
        flnSelectorMap[FlnType.Prelu] = PReluParser()
        flnSelectorMap[FlnType.ReluX] = ReluXParser()
        flnSelectorMap[FlnType.Slice] = SliceParser()
        flnSelectorMap[FlnType.SoftMax] = SoftMaxParser()
        flnSelectorMap[FlnType.Stack] = StackParser()
        flnSelectorMap[FlnType.Unstack] = UnstackParser()
        flnSelectorMap[FlnType.Transform] = TransformParser()
        flnSelectorMap[FlnType.Transpose] = TransposeParser()
        flnSelectorMap[FlnType.TransformPad] = TransformPadParser()
        flnSelectorMap[FlnType.TransformRemoveSimd] = TransformRemoveSimdParser()
        // The Reduce type is handled by ReduceSumParser.
        flnSelectorMap[FlnType.Reduce] = ReduceSumParser()
        flnSelectorMap[FlnType.ArgMax] = ArgMaxParser()
        flnSelectorMap[FlnType.BatchNorm] = BatchNormParser()
        flnSelectorMap[FlnType.MatrixMul] = MatrixMulParser()
        flnSelectorMap[FlnType.TopK] = TopKParser()
        // GroupNormParser comes from the unnamed package, unlike the other parsers, which come
        // from flnsParses.
        flnSelectorMap[FlnType.GroupNorm] = GroupNormParser()
        flnSelectorMap[FlnType.Clip] = ClipParser()
        // FlnType.NULL also gets a parser, so looking up NULL returns FalseFlnParser rather than
        // null.
        flnSelectorMap[FlnType.NULL] = FalseFlnParser()
    }

    /**
     * Returns the map's live key view, not a copy. Typing it as Set only keeps Kotlin callers from
     * changing it through this reference.
     */
    fun getSetOfFlnsTypes(): Set<FlnType> = flnSelectorMap.keys

    /**
     * JvmStatic lets Java code call this as a static method without going through INSTANCE.
     * getSetOfFlnsTypes has no such annotation.
     */
    @JvmStatic
    fun getFlnParserByType(flnType: FlnType): FlnParser? {
        // Gives null for any type that the init block did not register, so callers must handle a
        // missing parser.
        return flnSelectorMap[flnType]
    }

}
