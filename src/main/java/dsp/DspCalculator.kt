/*
 * Describes one graph node `fln` to the DSP advisor and turns the advisor's answer into per-tensor
 * memory info. buildJFlnDesc gathers the node's input and output tensor descriptors, axes and
 * window settings, converted sub-layers, internal edges and edge-to-tensor-info pairs into a
 * JFlnDesc. That JFlnDesc goes to getInOutTensorInfo, which fails unless DspAdvisorHandler reports
 * the result as valid. The result then goes to getMemInfo or getExpectedInSerializationInfos.
 * Input serialization info comes from the constructor's lookup function, so a caller that collects
 * results node by node can pass earlier outputs on to later inputs. The companion object holds the
 * conversions to the J* types and the cached graph properties that the layout depends on.
 */
package dsp

import altair.dnn.convert.memcalc.api.JAxisInfo
import altair.dnn.convert.memcalc.api.JFlnDesc
import altair.dnn.convert.memcalc.api.JFlnEdge
import altair.dnn.convert.memcalc.api.JInOutTensorInfos
import altair.dnn.convert.memcalc.api.JLayerEdge
import altair.dnn.convert.memcalc.api.JLayout
import altair.dnn.convert.memcalc.api.JPair
import altair.dnn.convert.memcalc.api.JQinfo
import altair.dnn.convert.memcalc.api.JSerializationInfo
import altair.dnn.convert.memcalc.api.JTensorDesc
import altair.dnn.convert.memcalc.api.JTensorInfo

import dsp.DspUtils.getLayerType
import dsp.DspUtils.toJLayer

import execution_model.ScratchHandler
import execution_model.TensorId

import branoBex.AxesLayer
import branoBex.AxisLayer
import branoBex.BranoBexHandlerBase
import branoBex.HasDataFormat
import branoBex.WindowedLayer

import graph.NnEdge
import graph.NnGraph
import graph.actual
import graph.actualEdge
import graph.firstLayer
import graph.subLayers

import java.util.Optional

import kgraph.CalculatedNodeProperty
import kgraph.CalculatedProperty
import kgraph.EdgeLink
import kgraph.EdgeStartpoint

import memory.PlaceholderMemUtils

import sdsplogger.ErrorCode
import sdsplogger.orFail
import sdsplogger.shouldEqual

import uni.model.model.accuracy.Dfloat
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.LutPerAxis
import uni.model.model.accuracy.LutPerTensor
import uni.model.model.accuracy.QtypePerAxis
import uni.model.model.accuracy.QtypePerElement
import uni.model.model.accuracy.QtypePerTensor
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.Shape
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerConcat
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerPlaceholder

import uni_extensions.ExtendedProperties
import uni_extensions.common.FeSerializationInfo
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.Utils
import uni_extensions.common.Xtype
import uni_extensions.layers.UniLayerFused
import uni_extensions.layers.UniLayerTransform
import uni_extensions.logging.DspAdvisorError

/**
 * Looks up the memory entry that holds tid and returns its serialization info, or
 * FeSerializationInfo.empty when no entry holds that tensor.
 */
fun DspMemInfos.serializationInfo(tid: TensorId): FeSerializationInfo {
    return getMemByTensor(tid)?.si ?: FeSerializationInfo.empty
}

/**
 * serializationInfo is asked for the info of each input tensor, keyed by the tensor id of the in
 * edge's startpoint; output info never comes from it.
 */
class DspCalculator(
    val fln : UniLayer,
    val graph: NnGraph,
    val serializationInfo: (TensorId ) -> FeSerializationInfo) : DspFlnAdvise {

    /**
     * Computed once, from the node's cached DataFormatProperty in the graph; the !! throws if the
     * graph yields null for this node.
     */
    private val jLayout : JLayout by lazy {
        when (graph.getOrComputeNode(fln, DataFormatProperty)!!) {
            DataFormat.HWC -> JLayout.H_W_C
            DataFormat.CHW -> JLayout.C_H_W
        }
    }

    val inEdges : List<NnEdge> by lazy { graph.inEdges(fln) }

    val outEdges: List<NnEdge> by lazy { graph.outEdges(fln) }

    override fun flnName() = fln.name


    /**
     * Each field is computed independently from fln, inEdges and outEdges, then passed
     * positionally to the JFlnDesc constructor.
     */
    override fun buildJFlnDesc() : JFlnDesc {

        val id = fln.name

        val firstDecorator = BranoBexHandlerBase.decorator(fln.firstLayer())

        val innerLayers = fln.subLayers()

        // A one-element list holding the layer type that getLayerType derives from the node and
        // its out edges.
        val significantLayerType : List<String> = listOf(
            fln.getLayerType(outEdges)
        )

        // One descriptor per in edge. Shape and dtype come from the edge's source output slot, the
        // layer type from the source of actualEdge(), and serialization info from the
        // constructor's lookup.
        val inputs = inEdges.map {
            createJTensorDesc(it, it.actualEdge().from, serializationInfo(it.startpoint.tid()))
        }
        // Out edges are first reduced with Utils.fixedDistinct over their startpoints, so several
        // consumers of one output slot give a single descriptor.
        val outputs : List<JTensorDesc> = Utils.fixedDistinct(outEdges, NnEdge::startpoint) { it.to.name }.let { oEdges ->
            val real = oEdges.map {
                // Output serialization info comes from the producing layer's own type through
                // outSerializationInfo, not from the constructor's lookup.
                createJTensorDesc(it, it.actualEdge().to, outSerializationInfo(it.from))
            }

            // When the node has scratch, a DEV_NULL descriptor is added. For UniLayerFused it goes
            // first, and otherwise last, so its position in the list depends on the layer class.
            if ( !ExtendedProperties.hasScratch(fln) )
                real
            else {
                val scratch = createDefaultJTensorDesc()
                if ( fln is UniLayerFused )
                    listOf(scratch) + real
                else
                    real + scratch
            }
        }

        // AxesLayer passes its dims list through. AxisLayer is wrapped as a one-element list only
        // for UniLayerConcat, and every other case gives an empty Optional.
        val axesOpt = when (firstDecorator) {
            is AxesLayer -> Optional.of(firstDecorator.dims)
            is AxisLayer -> if( fln is UniLayerConcat ) Optional.of(listOf(firstDecorator.dims)) else Optional.empty()
            else -> Optional.empty()
        }

        // ofNullable turns a null window from jWindowDesc into an empty Optional.
        val windowOpt = when (firstDecorator) {
            is WindowedLayer -> Optional.ofNullable(firstDecorator.cfg2d.jWindowDesc())
            else -> Optional.empty()
        }

        // Only constant sub-layers get their out edges passed to toJLayer, and all others get an
        // empty list.
        val layers    = innerLayers.map { subLayer : UniLayer -> subLayer.toJLayer(if (subLayer is UniLayerConst) graph.outEdges(subLayer) else listOf()) }
        // Internal edges exist only for UniLayerFused, taken from its sub-graph. Any other node
        // gets an empty list.
        val edges     = if ( fln is UniLayerFused ) fln.subGraph.edges().map {it.toJava()} else listOf()

        // (fln, edge) -> JTensorInfo
        val inputEdges = inEdges.map { e ->
            val jEdge = JFlnEdge(
                e.from.name,
                e.actualEdge().from.name,
                e.actualEdge().fromIndex,
                e.actualEdge().from.getLayerType(),
                e.to.name,
                e.actualEdge().to.name,
                e.actualEdge().toIndex,
                e.actualEdge().to.getLayerType()
            )
            // Each input pair uses the serialization info of its own startpoint tensor.
            val si = serializationInfo(e.startpoint.tid())
            JPair(jEdge, createJTensorInfo(e, si))
        }

        // (edge, fln) -> JTensorInfo
        val layerLo = outEdges.groupBy { it.startpoint.actual().node.name }
        // Node-level output info, shared by every output pair built below.
        val si = outSerializationInfo(fln)

        // Walks sub-layers in subLayers() order. Each sub-layer's edges are grouped by fromIndex,
        // and every group is sorted by consumer name and becomes one pair. Example: inner layer A
        // whose slot 0 feeds C and B gives one pair [A→B, A→C] with tensor info built from the A→B
        // edge.
        val outputEdges = innerLayers.withIndex().flatMap { (index, it) ->
            val real = layerLo[it.name].orEmpty()
                .groupBy { it.fromIndex }
                .values.map {
                    val outputs = it.sortedBy { it.to.name }
                    // We assume same serialization info for all outputs.
                    JPair(outputs.map { it.toJFlnEdge() }, createJTensorInfo(outputs.first(), si))
                }

            // A scratch sub-layer adds one DEV_NULL pair. Its fromIndex is the sub-layer's
            // position in subLayers(), and its target is named by ScratchHandler.scratchNamer with
            // index 0.
            if ( !ExtendedProperties.hasScratch(it) ) real
            else {
                val scratchOutputName = ScratchHandler.scratchNamer(it.name)
                val scratch = JFlnEdge(fln.name, it.name, index, it.getLayerType(outEdges),
                    scratchOutputName, scratchOutputName, 0, "DEV_NULL")
                real + JPair(listOf(scratch), createDefaultJTensorInfo())
            }
        }

        return JFlnDesc(
            id,
            significantLayerType,
            inputs,
            outputs,
            axesOpt,
            windowOpt,
            layers,
            edges,
            inputEdges,
            outputEdges
        )
    }

    /**
     * Transforms carry their own output info and placeholders read it from ExtendedProperties. Any
     * other layer gets FeSerializationInfo.empty.
     */
    private fun outSerializationInfo(l: UniLayer): FeSerializationInfo =
        when (l) {
            is UniLayerTransform -> l.outSerializationInfo
            is UniLayerPlaceholder -> ExtendedProperties.actualSerializationInfo(l)
            else -> FeSerializationInfo.empty
        }

    /**
     * Tensor info for a scratch output, built from ScratchHandler's default scratch descriptor
     * with empty serialization info.
     */
    private fun createDefaultJTensorInfo() =
        with(ScratchHandler.defaultScratchTensorDesc) {
            JTensorInfo(shape.elements, qtype.toJQInfo(), listOf(), FeSerializationInfo.empty.toJava())
        }

    /**
     * Same as the scratch tensor info, but as a descriptor with layer type DEV_NULL and this
     * node's layout.
     */
    private fun createDefaultJTensorDesc() =
        with(ScratchHandler.defaultScratchTensorDesc) {
            JTensorDesc(shape.elements, qtype.toJQInfo(), listOf(), FeSerializationInfo.empty.toJava(), "DEV_NULL", jLayout)
        }

    /**
     * The fln parameter shadows the property and only supplies the layer type. Shape and dtype are
     * read from edge.from at edge.fromIndex, not from the actual edge.
     */
    private fun createJTensorDesc(edge: NnEdge, fln: UniLayer, si: FeSerializationInfo) : JTensorDesc {
        return JTensorDesc( edge.from.outShapes[edge.fromIndex].elements
            , edge.from.outDtypes[edge.fromIndex].toJQInfo()
            , listOf()
            , si.toJava()
            , fln.getLayerType()
            , jLayout
        )
    }

    override fun toString()="DspCalculator($fln-${fln.op}) ${graph.gid.name}"

    /**
     * Pairs in edges with the advisor's input infos by position; zip stops at the shorter list.
     * Results are keyed by the endpoint tensor id, and a later write to the same id replaces the
     * earlier one.
     */
    fun getExpectedInSerializationInfos(inOutTensorInfo: JInOutTensorInfos, acc : MutableMap<TensorId,List<FeSerializationInfo>>){
        inEdges.zip(inOutTensorInfo.inTensorInfos).forEach { (e, inTensorInfo) ->
            val id = e.endpoint.tid()
            val serializationInfos = inTensorInfo.serializationInfos.map {it.toFeSerializationInfo()}
            acc[id]=serializationInfos
        }
    }
    /**
     * When isValid is false, fails with a DspAdvisorError that names this node and carries the
     * advisor's message.
     */
    fun getInOutTensorInfo(jFlnDesc: JFlnDesc): JInOutTensorInfos {
        val inOutTensorInfos = DspAdvisorHandler.calcInOutTensorInfos(jFlnDesc)
        inOutTensorInfos.isValid.orFail(DspAdvisorError {"DspAdvisor exception thrown on fln = ${fln.name}\n ${inOutTensorInfos.message}"})
        return inOutTensorInfos
    }
    /**
     * Pairs the advisor's output tensor infos with this node's real output startpoints, then keys
     * them by tensor id in a DspMemOfFln.
     */
    fun getMemInfo(jFlnDesc: JFlnDesc, inOutTensorInfo: JInOutTensorInfos): DspMemOfFln<UniLayer> {
        val outTensorInfo = inOutTensorInfo.outTensorInfos
        // Disregard Non real output tensors
        val los = outEdges.map { it.startpoint }.groupBy { it.actual().node.name }

        // One flag per expected advisor output: false for each distinct real startpoint of a
        // sub-layer, then true for its scratch. Example: sub-layer A with two startpoints plus
        // scratch, then B with one startpoint, gives [false, false, true, false], so four tensor
        // infos are required.
        val fixed = fln.subLayers().flatMap {
            (los[it.name].orEmpty()).distinct().map { false } +
                    if ( ExtendedProperties.hasScratch(it) ) listOf(true) else listOf()
        }
        (outTensorInfo.size shouldEqual fixed.size).orFail(DspAdvisorError { "Wrong number of real output tensors in $fln" })

        // Drops the infos flagged as scratch, leaving one per real startpoint in the same order.
        val noDnOutInfo = outTensorInfo.zip(fixed).mapNotNull { (tensorInfo, devNull) -> if ( devNull ) null else tensorInfo }

        // Pairs each distinct real startpoint, in the same per-sub-layer order, with its tensor info.
        var outConvTensorInfo :List<Pair<EdgeStartpoint<UniLayer>?,DspTensorMemInfo>>  =
            fln.subLayers().flatMap { los[it.name].orEmpty().distinct() }.zip(noDnOutInfo).map { (lo, oti) ->
                val tid=lo.tid()
                // Each real startpoint's tensor id is bound to the memory info built from its
                // advisor tensor info.
                lo to DspTensorMemInfo.of(tid, oti)
            }
        // With no real outputs a single null-keyed empty entry is used. The null filter below
        // drops it, so the resulting map is then empty.
        if (outConvTensorInfo.isEmpty())
            outConvTensorInfo = listOf(null to DspTensorMemInfo.empty)

        // Adjusts by first layer: a placeholder gets its dynamic size padded by
        // PlaceholderMemUtils, and a transform gets its own output serialization info.
        val firstLayer = fln.firstLayer()
        outConvTensorInfo = outConvTensorInfo
            .map { (edge, dspInfo) ->
                edge to
                        when {
                            firstLayer is UniLayerPlaceholder -> {
                                val placeholderOutSerInfo = dspInfo.si
                                dspInfo
                                    .withDynamicSize(
                                        PlaceholderMemUtils.padDynamicSize(
                                            dspInfo.dynamicSize
                                        )
                                    )
                                    .withSi(placeholderOutSerInfo)
                            }
                            firstLayer is UniLayerTransform -> {
                                dspInfo.withSi(firstLayer.outSerializationInfo)
                            }
                            else -> dspInfo
                        }
            }

            // Each entry is stored twice, under the startpoint's tensor id and under its actual()
            // id. When both ids are equal, toMap keeps one. The !! follows the null filter.
            outConvTensorInfo.filter { it.first != null }
                .let { outConvTensorInfo ->
                    // WARNING: Obtain dspMemOfFln for actual outEdges as well
                    outConvTensorInfo +
                            outConvTensorInfo.map { (edge, dspInfo) -> edge?.actual() to dspInfo }
                }
                .map { (edge, dspInfo) -> edge!!.tid() to dspInfo }
                .toMap()
                .let { convTenInf ->

                    return DspMemOfFln<UniLayer>(
                        jFlnDesc,
                        convTenInf,
                        inOutTensorInfo.outTensorInfos,
                        DspInfoDiagnostics.diagnostics(inOutTensorInfo),
                        fln
                    )
                }
    }


    companion object {
        /**
         * The first UniLayerPlaceholder among the graph nodes. first() throws if the graph has
         * none.
         */
        object NetPlaceholder : CalculatedProperty<UniLayerPlaceholder, NnGraph> {
            override fun calc(graph: NnGraph) : UniLayerPlaceholder =
                graph.nodes.mapNotNull { it as? UniLayerPlaceholder }.first()
        }

        /**
         * Uses the first layer's decorator format when it has one, and otherwise the format of the
         * network placeholder.
         */
        object DataFormatProperty : CalculatedNodeProperty<DataFormat, UniLayer, NnGraph> {
            override fun calc(graph: NnGraph, node: UniLayer): DataFormat =
                BranoBexHandlerBase.decorator(node.firstLayer()).let {
                    when (it) {
                        is HasDataFormat -> it.dataFormat
                        else -> graph.getOrCompute(NetPlaceholder).dataFormat
                    }
                }
        }

        /**
         * Outer layer names come from this edge, while inner names, indices and types come from
         * its actualEdge().
         */
        fun NnEdge.toJFlnEdge(): JFlnEdge = with(actualEdge()) {
            JFlnEdge(
                this@toJFlnEdge.from.name,
                this.from.name,
                this.fromIndex,
                this.from.getLayerType(),
                this@toJFlnEdge.to.name,
                this.to.name,
                this.toIndex,
                this.to.getLayerType()
            )
        }

        fun createJTensorInfo(edge: NnEdge, serializationInfo: FeSerializationInfo): JTensorInfo
            = createJTensorInfo(edge.dType, edge.shape, serializationInfo)

        /**
         * Float Xtypes with no ml values get [Xtype.MAX_ML]. The shape type follows the Dtype
         * subclass, and any other Dtype fails with GeneralError. Float signedness maps to EMPTY.
         */
        private fun Dtype.toJQInfo(): JQinfo {
            val xtype = Xtype(this)
            val mls = if (xtype.isFloat && xtype.ml.isEmpty()) listOf(Xtype.MAX_ML) else xtype.ml
            val jqInfoShapeType = when (this) {
                is LutPerTensor -> JQinfo.JQinfoShapeType.PER_TENSOR
                is QtypePerTensor -> JQinfo.JQinfoShapeType.PER_TENSOR
                is LutPerAxis -> JQinfo.JQinfoShapeType.PER_AXIS
                is QtypePerAxis -> JQinfo.JQinfoShapeType.PER_AXIS
                is QtypePerElement -> JQinfo.JQinfoShapeType.PER_ELEMENT
                is Dfloat -> JQinfo.JQinfoShapeType.NA
                else -> ErrorCode.GeneralError.fail("Unexpected Dtype $this")
            }
            return JQinfo(
                when (xtype.sign) {
                    QtypeSignedness.QtypeSigned -> JQinfo.JQInfoType.SIGNED
                    QtypeSignedness.QtypeUnsigned -> JQinfo.JQInfoType.UNSIGNED
                    QtypeSignedness.QtypeFloat -> JQinfo.JQInfoType.EMPTY
                },
                mls.map { it.toFloat().toDouble() }.toDoubleArray(), xtype.nbits, xtype.mlAxis, jqInfoShapeType
            )
        }

        fun NnEdge.toJava() = JLayerEdge(
            from.name,
            fromIndex,
            to.name,
            toIndex
        )

        /**
         * A null simdAxis becomes an empty Optional. Each axis entry keeps its order, pre-padding
         * and post-padding.
         */
        private fun FeSerializationInfo.toJava() =
            JSerializationInfo(
                Optional.ofNullable(simdAxis),
                axisInfo.map {
                    JAxisInfo(it.order, it.prePad, it.postPad)
                })
        /**
         * Identifies a tensor by the linked node's name and slot index.
         */
        fun EdgeLink<UniLayer>.tid() = TensorId(node.name, index)

        /**
         * Defaults to output slot 0 and empty serialization info.
         */
        fun createJTensorInfo(layer: UniLayer, index: Int = 0, serializationInfo: FeSerializationInfo = FeSerializationInfo.empty): JTensorInfo
            = createJTensorInfo(layer.outDtypes[index], layer.outShapes[index], serializationInfo)

        fun createJTensorInfo(dtype: Dtype, shape: Shape, serializationInfo: FeSerializationInfo = FeSerializationInfo.empty) =
            JTensorInfo(shape.elements, dtype.toJQInfo(), listOf(), serializationInfo.toJava())

    }
}
