// Stand-in for the outside DSP common library: the kinds of fln the DSP runs and the tensor layouts.
package dsp.common.enums

enum class FlnType {
    AvgPool, BinaryOp, BinaryFused, BoxDecoding, Broadcast, Cast, Clip, Concat, ConvOptQReluQ, ConvGrQReluQ,
    ConvGrOptQReluQ, ConvQReluQ, ConvTranspose, Copy, Exp, FullyConnected, Gather, GroupNorm, LayerNormalization,
    MaxPooling, NMS, NMSOBB, NonLinActFunc, Output, Placeholder, Pad, Reshape, Resize, Relu, Prelu, ReluX, Slice,
    SoftMax, Stack, Unstack, Transform, Transpose, TransformPad, TransformRemoveSimd, Reduce, ArgMax, BatchNorm,
    MatrixMul, TopK, NULL,
}

enum class TensorLayout { H_W_C, C_H_W }
