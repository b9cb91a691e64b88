// Stand-in for the outside altair network-model library: the layer net and the fused-layer net, here
// thin wrappers of the model's graph, and the DSP advisors on the fused net.
package altair.dnn.common.model.net

import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.common.util.NetComparator
import altair.dnn.convert.memcalc.api.JFlnDesc
import dorsaTo.DorsaTo
import dsp.DspCalculator
import dsp.DspMemInfos
import dsp.KNetAdvisor
import dsp.NetAdvisor
import dsp.serializationInfo
import graph.NnGraph
import sdsplogger.orFail
import uni.model.model.UniGraph
import uni.model.model.uni.layer.Shape
import uni_extensions.logging.FeModelError

/** A network as a graph of layers: the graph of a model file, with the model's metadata. */
class LayerNet(val graph: UniGraph, val modelMetadata: Map<String, String> = emptyMap()) {
    fun name() = graph.name
    fun refresh() = this

    /** Fails when a layer's output shapes differ from those [shapes] gives for it. */
    fun validateSameShapes(shapes: Map<String, List<Shape>>) = graph.layerNode.forEach { l ->
        shapes[l.name]?.let { (it == l.outShapes).orFail(FeModelError { "layer ${l.name} has the shapes ${l.outShapes}, calculated $it" }) }
    }
}

/** A network of fused layers: the layer net as it came out of fusion. */
class FlnNet(val layerNet: LayerNet) {
    fun name() = layerNet.name()
    fun nnGraph() = DorsaTo(UniGraphBuilder.layerNetToUniModel(layerNet)).nnGraphs.first()

    companion object {
        @JvmStatic
        fun fromLayerGraph(net: LayerNet) = FlnNet(net)

        @JvmStatic
        fun compareNets(a: FlnNet, b: FlnNet, comparator: NetComparator) = comparator.same(a.layerNet.graph, b.layerNet.graph)
    }
}

/** The DSP advice for a fused net: the tree's own advisor on the net's graph. */
class FlnNetDspAdvisor(net: FlnNet) : NetAdvisor by KNetAdvisor(net.nnGraph())

class NewNetDspAdvisor private constructor(g: NnGraph) : NetAdvisor by KNetAdvisor(g) {
    constructor(net: FlnNet) : this(net.nnGraph())

    /** Each layer's fln description, as the advisor builds them in graph order. */
    val jFlnDescMem: Map<String, JFlnDesc> = DspMemInfos.empty().let { mems ->
        g.nodes.associate { l ->
            val calc = DspCalculator(l, g) { mems.serializationInfo(it) }
            val desc = calc.buildJFlnDesc()
            mems.add(calc.getMemInfo(desc, calc.getInOutTensorInfo(desc)))
            l.name to desc
        }
    }
}
