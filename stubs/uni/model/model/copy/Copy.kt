// Stand-in for the outside uni.model library: copies of layers with some fields changed.
package uni.model.model.copy

import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.*

fun UniLayerConv2D.copy(
    pHBefore: Int = this.pHBefore, pHAfter: Int = this.pHAfter, pWBefore: Int = this.pWBefore, pWAfter: Int = this.pWAfter,
    outDtypes: List<Dtype> = this.outDtypes,
) = UniLayerConv2D(
    name, kH, kW, group, sH, sW, pHBefore, pHAfter, pWBefore, pWAfter, rate0, rate1, dataFormat, weightsLayout,
    outShapes, outDtypes, history, extendedAttr,
)

fun UniLayerRelu.copy(
    name: String = this.name, clippingValue: Float = this.clippingValue, outShapes: List<Shape> = this.outShapes,
    outDtypes: List<Dtype> = this.outDtypes, extendedAttr: Map<String, Any> = this.extendedAttr,
) = UniLayerRelu(name, clippingValue, outShapes, outDtypes, history, extendedAttr)

fun UniLayerReshape.copy(outDtypes: List<Dtype> = this.outDtypes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerReshape(name, shape, outShapes, outDtypes, history, extendedAttr)

fun UniLayerSigmoid.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerSigmoid(name, outShapes, outDtypes, history, extendedAttr)

fun UniLayerHardSigmoid.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerHardSigmoid(name, alpha, outShapes, outDtypes, history, extendedAttr)

fun UniLayerSwish.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerSwish(name, addValue, outShapes, outDtypes, history, extendedAttr)

fun UniLayerHardSwish.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerHardSwish(name, addValue, outShapes, outDtypes, history, extendedAttr)

fun UniLayerTanh.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerTanh(name, outShapes, outDtypes, history, extendedAttr)

fun UniLayerSin.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerSin(name, outShapes, outDtypes, history, extendedAttr)

fun UniLayerCos.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerCos(name, outShapes, outDtypes, history, extendedAttr)

fun UniLayerGelu.copy(outShapes: List<Shape> = this.outShapes, extendedAttr: Map<String, Any> = this.extendedAttr) =
    UniLayerGelu(name, approximate, outShapes, outDtypes, history, extendedAttr)
