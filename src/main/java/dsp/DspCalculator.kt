package dsp

import execution_model.TensorId

import uni_extensions.common.FeSerializationInfo

fun DspMemInfos.serializationInfo(tid: TensorId): FeSerializationInfo {
    // A tensor with no recorded mem info yet gets FeSerializationInfo.empty instead of null.
    return getMemByTensor(tid)?.si ?: FeSerializationInfo.empty
}
