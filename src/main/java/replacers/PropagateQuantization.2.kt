package replacers

import branoBex.BranoBexHandlerBase
import branoBex.dtypeToPlaceholderType
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.LayerBuilder
import uni.model.model.MetaField
import uni.model.model.theOutDtypes
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.PlaceholderDtype
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni_extensions.common.QuantUtilsKotlin

/** Placeholder dtype of a placeholder layer. */
val thePlaceholderDType: MetaField<PlaceholderDtype, UniLayerPlaceholder> = MetaField("dtype")

/**
 * Set output types of this [UniLayer] based on what follows it.
 *
 * For a [UniLayerPlaceholder] also sets [PlaceholderDtype] to the matching value based on out types.
 *
 * @param[outEdges] edges leaving this layer.
 *
 * @return new copy of this layer with updated out types, if needed.
 */
internal fun UniLayer.setOutDtypesBy(outEdges: List<TypedEdge>): UniLayer {
    // Pairs each output port with its edge type, sorted by port; identical pairs from edges to
    // several consumers collapse into one.
    val typePerIndex = outEdges
        .map { it.fromIndex to it.type }.distinct()
        .sortedBy { it.first }

    // A port whose edges carry two different types fails here.
    typePerIndex.map { it.first }.distinct().size.shouldEqual(typePerIndex.size).orFail {
        "layer $this has different out dtypes for one port"
    }

    var outDtypes = typePerIndex.map { it.second }
    // Example: three out shapes and one known type T give [T, T, T].
    if (outDtypes.size < outShapes.size) {
        // outputs without a known type get the first known type, or signed 8-bit per tensor
        val dtype = outDtypes.firstOrNull() ?: QuantUtilsKotlin.signedPerTensor(8, 1f)
        outDtypes += List(outShapes.size - outDtypes.size) { dtype }
    }
    return when {
        // Returns the same instance when the types are unchanged, so no new layer is built.
        outDtypes == this.outDtypes -> this
        // The placeholder dtype follows the first output type only.
        this is UniLayerPlaceholder -> LayerBuilder(this)
            .change(thePlaceholderDType to UniLayerPlaceholder.dtypeToPlaceholderType(outDtypes.first()))
            .change(theOutDtypes to outDtypes)
            .build()
        else -> LayerBuilder(this)
            .change(theOutDtypes to outDtypes)
            .build()
    }
}

/** @see [BranoBexHandler.isForwardPropagatable] */
internal fun UniLayer.isForwardPropagatable(): Boolean = BranoBexHandlerBase.handler(this).isForwardPropagatable

/** @see [BranoBexHandler.forwardPropagate] */
internal fun UniLayer.forwardPropagate(outputIndex: Int, inTypes: List<Dtype>, outTypes: List<Dtype>): Dtype =
    BranoBexHandlerBase.handler(this).forwardPropagate(outputIndex, inTypes, this)

/** @see [BranoBexHandler.isKeepingValuesAndTypes] */
internal fun UniLayer.isKeepingValuesAndTypes(): Boolean = BranoBexHandlerBase.handler(this).isKeepingValuesAndTypes
