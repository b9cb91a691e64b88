// Stand-in for the outside DSP common library: a constant tensor of the logic model, its descriptor and values.
package dsp.common.tensorflp

class TensorFlp(val desc: TensorDescFlp?, val data: List<Double>) {
    constructor() : this(null, emptyList())
}
