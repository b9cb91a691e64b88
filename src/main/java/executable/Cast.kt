/*
 * Holds one FormatCast per data format, each typed to the Kotlin class that format carries. It can
 * also look up the cast for a class at runtime.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import altair.dnn.convert.mem.allocation.NetWithAllocations
import altair.dnn.convert.mem.allocation.NetWithScheduling

import conversion.Format
import conversion.FormatCast

import graph.NnGraph

import java.io.File

import kotlin.reflect.KClass

object Cast {
    val netWithScheduling = FormatCast<NetWithScheduling>(Format.NetWithScheduling)
    val netWithAllocations = FormatCast<NetWithAllocations>(Format.NetWithAllocations)
    val nnGraph = FormatCast<NnGraph>(Format.NnGraph)
    val flnNet = FormatCast<FlnNet>(Format.FlnNet)
    val layerNet = FormatCast<LayerNet>(Format.LayerNet)
    /**
     * Both file formats are carried as String values, so only the Format tells them apart.
     */
    val flnModelFile = FormatCast<String>(Format.FlnModelFile)
    val uniModelFile = FormatCast<String>(Format.UniModelFile)
    /**
     * Matching is on the exact class, so subclasses fall through to the exception.
     */
    fun of(kClass: KClass<out Any>): FormatCast<*> = when (kClass) {
        NnGraph::class -> nnGraph
        NetWithAllocations::class -> netWithAllocations
        FlnNet::class -> flnNet
        LayerNet::class -> layerNet
        // File maps to the UniModelFile cast. NetWithScheduling and String have no entry, so they
        // reach the exception, which names the class.
        File::class -> uniModelFile
        else -> throw RuntimeException(kClass.toString())
    }
}
