/*
 * Turns a scheduled net into an NnGraph. The schedule is reduced to scheduling data, and the net
 * is rebuilt as a layer net and then as a UniModel that carries that data. DorsaTo then converts
 * the model into graphs.
 */
package executable

import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.mem.allocation.AllocatorHelper
import altair.dnn.convert.mem.allocation.NetWithScheduling
import conversion.StandardComponent
import conversion.fe.FeComponent
import graph.NnGraph
import dorsaTo.DorsaTo
import uni.model.model.UniModel

class NetWithScheduling_to_NnGraph :
    StandardComponent<NetWithScheduling, NnGraph>(
        FeComponent.NetWithScheduling__NnGraph,
        Cast.netWithScheduling,
        Cast.nnGraph
    ) {
    override fun execute(source: NetWithScheduling): NnGraph {
        val uniModel = netWithSchedulingToUniModel(source)
        // Only the first graph produced is kept, so an empty graph list makes first() throw.
        return DorsaTo.fromUniModel(uniModel).nnGraphs.first()
    }

    companion object {
        /**
         * Shared with the UniModel file writer so both outputs come from one model; the !! turns a
         * null builder result into an exception here.
         */
        fun netWithSchedulingToUniModel(net: NetWithScheduling): UniModel {
            val schedules = AllocatorHelper.getSchedulingData(net.schedule())
            return UniGraphBuilder.layerNetToUniModel(UniGraphBuilder.flnNetToLayerNet(net.flnNet()), 0, true, emptyMap(), schedules)!!
        }
    }
}
