/*
 * Handles concat layers. The output shape comes from UniLayerConcat using the layer's axis and
 * name, and decorator wraps the layer in a ConcatDecorator. The handler marks propagation in both
 * directions. The output dtype is built from the input dtypes: take each input's min/max list,
 * take the element-wise maximum across inputs, make the result signed if any input is signed, and
 * require one shared bit width.
 */
package branoBex

import kotlin.math.max
import sdsplogger.ErrorCode
import sdsplogger.Require
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConcat
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.Xtype
import uni_extensions.common.isSigned
import uni_extensions.common.minMaxList

data object ConcatHandler: BranoBexHandlerBase<UniLayerConcat> {
    override fun calculateOutShape(layer: UniLayerConcat, inputShapes: List<Shape>, batchRemoved: Boolean): List<Shape> {
        return UniLayerConcat.calcOutShape(inputShapes,layer.axis,layer.name)
    }

    override fun decorator(branoBex: UniLayerConcat): ConcatDecorator {
        return ConcatDecorator(branoBex)
    }

    override val isBackPropagatable: Boolean
        get() = true

    override val isForwardPropagatable: Boolean
        get() = true


    override fun forwardPropagate(outputIndex: Int, inTypes: List<Dtype>,layer: UniLayer): Dtype {
        fun elementWiseMax(accum:List<Float>, elem:List<MinMaxOpenEnded>): List<Float> {
            return  accum.zip(elem).map {
                val thisMax = it.first
                val incomingMax = it.second.max
                max(thisMax,incomingMax)
            }
        }

        // concat layer output mls would be maximum of each of the incoming
        // mls.
        val mls = inTypes.map{minMaxList(it)}
        // first() throws on an empty inTypes list, so at least one input dtype is a precondition;
        // the first list's length sets the size every other list must match.
        val numMls = mls.first().size
        Require(mls.all {it.size == numMls},ErrorCode.GeneralError, "All mls of concat: "+this+" should be of the same size")

        // Folding from zeros means no output entry is below 0: maxima [2,7] and [5,1] fold to
        // [5,7], and [-3] alone gives [0].
        val initial = List<Float>(numMls) {0f}
        val maxMl = mls.fold(initial) {
            accum,elem -> elementWiseMax(accum,elem)
        }

        // A single signed input is enough to make the output signedness signed.
        val hasSigned = mls.map {
            isSigned(it)
        }.any{it}
        val sign = QtypeSignedness.of(hasSigned)

        val nBits = inTypes.map {
            it.valueNBits
        }.distinct()

        // Inputs with mixed bit widths fail here instead of being widened.
        orFail(shouldEqual(nBits.size,1)) {"All nBits should be the same for concat: "+this}

        return Xtype.fromSignedness(sign,maxMl,-1,nBits.first().toInt()).uniDtype
    }
}
