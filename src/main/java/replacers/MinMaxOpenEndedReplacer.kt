/*
 * Rewrites each layer's output min/max ranges into a form that is clamped and either centred on
 * zero or starting at zero. matchNode uses the max alone for constants and
 * QuantUtilsKotlin.calcMlByMinMax for other layers. adjustMinMax turns each range into a limit ml
 * clamped to Xtype's bounds. The layer is rebuilt through LayerBuilder only when the ranges of
 * some output dtype changed.
 */
package replacers

import branoBex.ConstHandler

import graph.NnBuilder
import graph.NnEdge
import graph.NnGraph

import kgraph.replacer.SimpleReplacerOneToOne

import uni.model.model.LayerBuilder
import uni.model.model.accuracy.MinMaxOpenEnded
import uni.model.model.theOutDtypes
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConst

import uni_extensions.common.QuantUtilsKotlin
import uni_extensions.common.Xtype
import uni_extensions.common.minMaxList
import uni_extensions.common.withMinMax

class MinMaxOpenEndedReplacer(graph: NnGraph) :
        SimpleReplacerOneToOne<UniLayer, NnEdge, NnGraph, NnBuilder>(graph) {

    enum class QuantType {
        SYMMETRIC, POW2
    }

    private fun adjustMinMax(mm: MinMaxOpenEnded, pow2: QuantType, signed: Boolean): MinMaxOpenEnded {
        val calcMlByMinMax = when(pow2) {
            QuantType.POW2 -> QuantUtilsKotlin.calcMlByMinMax(mm.min, mm.max)
            QuantType.SYMMETRIC -> mm.max
        }
        val ml = if(calcMlByMinMax < Xtype.MIN_ML) { Xtype.MIN_ML } else if (calcMlByMinMax > Xtype.MAX_ML) { Xtype.MAX_ML } else { calcMlByMinMax }
        // For example, SYMMETRIC with min -8 and max 3, within bounds, gives ml 3, which yields
        // [-3, 3] when signed and [0, 3] when not.
        return if (signed) { MinMaxOpenEnded(-ml, ml)} else { MinMaxOpenEnded(0f, ml) }
    }

    override fun matchNode(layer: UniLayer): UniLayer {
        val quantType = if (layer is UniLayerConst) { QuantType.SYMMETRIC } else { QuantType.POW2 }
        val fixedMinMax = layer.outDtypes.map { type ->
            val orig = type.minMaxList()
            // Signedness is decided once per dtype, so one negative min makes every range of that
            // dtype symmetric around zero.
            val signed = orig.any { it.min < 0 }
            val fixed = orig.map { adjustMinMax(it, quantType, signed) }
            // null marks a dtype whose ranges already match their adjusted form, so that dtype is
            // kept as it is.
            if (fixed == orig) { null } else { fixed }
        }
        return if(fixedMinMax.all { it == null }) layer else {
            require(layer.outDtypes.size == fixedMinMax.size)
            val types = layer.outDtypes.zip(fixedMinMax) { type, mm -> mm?.let { type.withMinMax(it) } ?: type }
            val nodeBuilder = LayerBuilder(layer)
            if (layer is UniLayerConst) {
                // A constant takes a single dtype through ConstHandler's property, so only the
                // first adjusted type is applied.
                nodeBuilder.change(ConstHandler.outDtypeProperty to types.first())
            } else {
                nodeBuilder.change(theOutDtypes to types)
            }
            nodeBuilder.build()
        }

    }
}
