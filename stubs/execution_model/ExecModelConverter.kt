// Stand-in for the outside execution-model library's lowering: a plain builder of the execution
// model of a final (fused, allocated) network. Each fusion group (a UniLayerFused, or the layers
// that carry one fusedOrigin) is one fln, every other layer is one; flns follow the graph's order.
// Each layer becomes its layer-node message (a dev-null sink, or a layer no message kind fits, a
// wildcard layer). Every output of every layer, inner ones of an fln included, is a tensor "<layer>:<i>"
// of the tensor table: its shape, quantisation (ml from the dtype's ranges, else 8), identity axis
// order (a placeholder's or transform's serialisation info when given), const flag, and its memory
// addresses and sizes from its tensor-table entry (else the sizes of its allocations; 0 when none). The layers that the DSP runs with working memory get a
// scratch output after their real ones. Net and allocation info come from the graph's id and its
// ALLOC_INFO metadata (coefficientsStartAddress, coefficientsSize; 0 when absent).
package execution_model

import altair.fln.model.pb.TensorTablePB.AxisInfo
import altair.fln.model.pb.TensorTablePB.QInfo
import altair.fln.model.pb.TensorTablePB.SerializationInfo
import altair.fln.model.pb.TensorTablePB.TensorInfo
import altair.fln.model.pb.TensorTablePB.TensorInfoType
import altair.fln.model.pb.TensorTablePB.TensorLayout
import altair.flnLayer.model.pb.common.DnnCfg2DPb.DnnCfg2D
import altair.flnLayer.model.pb.common.DnnQInfoShapeType.QInfoShapeType
import altair.flnLayer.model.pb.graph.*
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode
import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnLayer
import graph.NnGraph
import graph.actualEdge
import graph.subLayers
import uni.model.model.accuracy.Dtype
import uni.model.model.accuracy.QtypePerElement
import uni.model.model.uni.layer.*
import uni_extensions.ExtendedProperties
import uni_extensions.ExtendedProperties.allocationData
import uni_extensions.ExtendedProperties.fusedOriginId
import uni_extensions.ExtendedProperties.hasScratch
import uni_extensions.common.FeSerializationInfo
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.Xtype
import uni_extensions.common.allocation.OutputAllocation
import uni_extensions.layers.UniGraphUtils
import uni_extensions.layers.UniLayerDevNull
import uni_extensions.layers.UniLayerFused
import uni_extensions.layers.UniLayerTransform
import uni_extensions.layers.getOutDType

object ExecModelConverter {
    fun convert(nnGraph: NnGraph): ExecutionModel {
        val groupOf = HashMap<String, String>()
        nnGraph.nodes.forEach { n -> n.subLayers().forEach { groupOf[it.name] = if (n is UniLayerFused) n.name else it.fusedOriginId() ?: it.name } }
        val layers = nnGraph.nodes.flatMap { it.subLayers() }
        val edges = nnGraph.edges.map { it.actualEdge() } + nnGraph.nodes.filterIsInstance<UniLayerFused>().flatMap { it.subGraph.edges() }
        val inEdges = edges.groupBy { it.to.name }
        val consumers = edges.groupBy({ TensorId(it.from.name, it.fromIndex) }, { it.to.name })

        val flnNodes = layers.groupBy { groupOf.getValue(it.name) }.map { (group, members) ->
            val inputs = LinkedHashMap<String, String>()
            val outputs = LinkedHashMap<String, String>()
            for (l in members) {
                inEdges[l.name].orEmpty().sortedBy { it.toIndex }.filter { groupOf[it.from.name] != group }
                    .forEach { inputs["${l.name}:${it.toIndex}"] = TensorId(it.from.name, it.fromIndex).toString() }
                // An output read outside the fln, or by nobody, is an output of the fln.
                (l.outShapes.indices.map { TensorId(l.name, it) }.filter { t -> consumers[t].orEmpty().let { c -> c.isEmpty() || c.any { groupOf[it] != group } } }
                    + listOfNotNull(scratchId(l))).forEach { outputs["$it"] = "$it" }
            }
            FlnNode(members.map { l ->
                val node = dnnNode(l)
                LayerNode(node ?: DnnGraphNode.getDefaultInstance(), if (node == null) WildcardLayer(l.name, if (l is UniLayerDevNull) "devnull" else l.op) else null,
                    l, l.outShapes.indices.map { "${l.name}:$it" })
            }, inputs, outputs)
        }

        val tensorTable = layers.flatMap { l ->
            val si = (l as? UniLayerTransform)?.outSerializationInfo ?: ExtendedProperties.theActualSerializationInfo.valueFrom(l) ?: FeSerializationInfo.empty
            l.outShapes.mapIndexed { i, shape ->
                tensorInfo(TensorId(l.name, i), shape, l.getOutDType(i), si, l is UniLayerConst, l.allocationData()?.outputs?.getOrNull(i),
                    ExtendedProperties.TensorTableProperty.valueFrom(l)?.firstOrNull { it.id.index == i })
            } +
                listOfNotNull(scratchId(l)?.let {
                    with(ScratchHandler.defaultScratchTensorDesc) {
                        tensorInfo(it, shape, qtype, FeSerializationInfo.empty, false, ExtendedProperties.theScratchAllocations.valueFrom(l)?.outputs?.firstOrNull())
                    }
                })
        }
        val consts = layers.filterIsInstance<UniLayerConst>().associate { it.name to ConstTensor(it.floatData.map(Float::toDouble)) }
        val alloc = UniGraphUtils.getAllocationInfo(nnGraph)
        return ExecutionModel(flnNodes, tensorTable, ConstTensors(consts), NetInfo(nnGraph.gid.name, nnGraph.gid.id),
            AllocationInfo(alloc?.coefficientsStartAddress ?: 0, alloc?.coefficientsSize ?: 0))
    }

    /** The scratch output of a layer that the DSP runs with working memory: the port after its real outputs. */
    private fun scratchId(l: UniLayer) = TensorId(l.name, l.outShapes.size).takeIf {
        l.hasScratch() || l is UniLayerReshape || l is UniLayerPad || l is UniLayerLayerNorm || l is UniLayerGroupNorm || l is UniLayerMatmul ||
            l is UniLayerMultiClassNonMaxSuppression || l is UniLayerMultiClassNonMaxSuppressionOBB || (l is UniLayerConv2D && l.group > 1)
    }

    private fun tensorInfo(id: TensorId, shape: Shape, dtype: Dtype, si: FeSerializationInfo, isConst: Boolean, alloc: OutputAllocation?, entry: TensorTableEntry? = null): TensorInfo {
        val x = Xtype(dtype)
        val axes = si.axisInfo.takeIf { it.size == shape.rank } ?: List(shape.rank) { FeSerializationInfo.AxisInfo(it, 0, 0) }
        return TensorInfo.newBuilder().setId(id.toString()).addAllDims(shape.elements)
            .setType(if (isConst) TensorInfoType.CONST else TensorInfoType.VARIABLE).setTensorLayout(TensorLayout.HwcTensorLayout)
            .setQInfo(QInfo.newBuilder().setNbits(x.nbits).setMlAxis(x.mlAxis).addAllMl(x.ml.map { it.toDouble() }.ifEmpty { listOf(8.0) })
                .setQInfoShapeType(if (dtype is QtypePerElement) QInfoShapeType.PerElement else QInfoShapeType.PerTensor)
                .setQType(if (x.sign == QtypeSignedness.QtypeUnsigned) "unsigned" else "signed"))
            .setSerializationInfo(SerializationInfo.newBuilder().setSimdAxis(si.simdAxis ?: -1)
                .addAllAxisInfo(axes.map { AxisInfo.newBuilder().setOrder(it.order).setPrePad(it.prePad).setPostPad(it.postPad).build() }))
            .setDynamicMemorySize((entry as? RuntimeTensorTableEntryLike)?.dynamicMemorySize ?: alloc?.dynamic ?: 0)
            .setStaticMemorySize(entry?.staticMemorySize ?: alloc?.static ?: 0).setStaticMemoryAddress(entry?.staticMemoryAddress ?: 0)
            .setDynamicMemoryAddress((entry as? RuntimeTensorTableEntryLike)?.dynamicMemoryAddress ?: 0).build()
    }

    private fun cfg(sH: Int, sW: Int, kH: Int, kW: Int, pTop: Int, pBottom: Int, pLeft: Int, pRight: Int) = DnnCfg2D.newBuilder()
        .setSh(sH).setSw(sW).setKh(kH).setKw(kW).setPhUp(pTop).setPhDown(pBottom).setPwLeft(pLeft).setPwRight(pRight).build()

    /** The layer-node message of the layer's kind; null for a layer no kind fits. */
    private fun dnnNode(l: UniLayer): DnnGraphNode? {
        val n = l.name
        val named = DnnLayer.newBuilder().setName(n).build()
        val b = DnnGraphNode.newBuilder()
        when (l) {
            is UniLayerPlaceholder -> b.setPlaceholder(DnnPlaceholderPb.DnnPlaceholder.newBuilder().setName(n))
            is UniLayerOutput -> b.setOutput(DnnOutputPb.DnnOutput.newBuilder().setName(n).setOrdinal(l.ordinal))
            is UniLayerConst -> b.setConst(named)
            is UniLayerConv2D -> b.setConv2D(DnnConv2DPb.DnnConv2D.newBuilder().setName(n).setGroup(l.group).setRateH(l.rate0).setRateW(l.rate1)
                .setCfg2D(cfg(l.sH, l.sW, l.kH, l.kW, l.pHBefore, l.pHAfter, l.pWBefore, l.pWAfter)))
            is UniLayerConv2DTranspose -> b.setConv2Dtranspose(DnnConv2dTransposePb.DnnConv2dTranspose.newBuilder().setName(n)
                .setCfg2D(cfg(l.sH, l.sW, l.kH, l.kW, l.pHBefore, l.pHAfter, l.pWBefore, l.pWAfter)).setOutputPHAfter(l.outputPHAfter).setOutputPWAfter(l.outputPWAfter))
            is UniLayerMatmul -> b.setMatMul(DnnMatMulPb.DnnMatMul.newBuilder().setName(n))
            is UniLayerFullyConnected -> b.setMatMulBias(DnnMatMulWithBiasPb.DnnMatMulWithBias.newBuilder().setName(n))
            is UniLayerAvgPool -> b.setAvgPool(DnnAvgPoolPb.DnnAvgPool.newBuilder().setName(n).setCfg2D(cfg(l.sH, l.sW, l.kH, l.kW, l.pHBefore, l.pHAfter, l.pWBefore, l.pWAfter)))
            is UniLayerMaxPool -> b.setMaxPool(DnnMaxPoolPb.DnnMaxPool.newBuilder().setName(n).setCfg2D(cfg(l.sH, l.sW, l.kH, l.kW, l.pHBefore, l.pHAfter, l.pWBefore, l.pWAfter)))
            is UniLayerAdd -> b.setAdd(named)
            is UniLayerSub -> b.setSub(named)
            is UniLayerMul -> b.setMul(named)
            is UniLayerDiv -> b.setDiv(named)
            is UniLayerEqual -> b.setEqual(named)
            is UniLayerMin -> b.setMin(named)
            is UniLayerMax -> b.setMax(named)
            // A relu with no upper clip has Float.MAX_VALUE as its clipping value.
            is UniLayerRelu -> if (l.clippingValue == Float.MAX_VALUE) b.setRelu(named) else b.setReluX(DnnReluXPb.DnnReluX.newBuilder().setName(n).setX(l.clippingValue.toDouble()))
            is UniLayerRelu6 -> b.setReluX(DnnReluXPb.DnnReluX.newBuilder().setName(n).setX(6.0))
            is UniLayerPRelu -> b.setPrelu(DnnPreluPb.DnnPrelu.newBuilder().setName(n).setAddValue(l.addValue))
            is UniLayerSigmoid -> b.setSigmoid(named)
            is UniLayerTanh -> b.setTanh(named)
            is UniLayerSin -> b.setSin(named)
            is UniLayerCos -> b.setCos(named)
            is UniLayerRsqrt -> b.setRsqrt(named)
            is UniLayerSqrt -> b.setSqrt(named)
            is UniLayerAbs -> b.setAbs(named)
            is UniLayerExp -> b.setExp(DnnExpPb.DnnExp.newBuilder().setName(n))
            is UniLayerSwish -> b.setSwish(DnnGraphNodePb.DnnSwish.newBuilder().setName(n).setAddValue(l.addValue))
            is UniLayerHardSwish -> b.setHardSwish(DnnGraphNodePb.DnnSwish.newBuilder().setName(n).setAddValue(l.addValue))
            is UniLayerHardSigmoid -> b.setHardSigmoid(DnnGraphNodePb.DnnHardSigmoid.newBuilder().setName(n).setAlpha(l.alpha))
            is UniLayerGelu -> b.setGelu(DnnGraphNodePb.DnnGelu.newBuilder().setName(n).setApproximate(l.approximate))
            is UniLayerSoftmax -> b.setSoftmax(DnnSoftmaxPb.DnnSoftmax.newBuilder().setName(n))
            is UniLayerArgMax -> b.setArgmax(DnnArgMaxPb.DnnArgMax.newBuilder().setName(n).setAxis(l.axis))
            is UniLayerTopK -> b.setTopk(DnnTopKPb.DnnTopK.newBuilder().setName(n).setK(l.k))
            is UniLayerTopKGather -> b.setTopkGather(DnnTopKGatherPb.DnnTopKGather.newBuilder().setName(n).setAxis(l.axis))
            is UniLayerConcat -> b.setConcat(DnnConcatPb.DnnConcat.newBuilder().setName(n).setDim(l.axis))
            is UniLayerStack -> b.setStack(DnnStackPb.DnnStack.newBuilder().setName(n).setAxis(l.axis))
            is UniLayerUnstack -> b.setUnstack(DnnUnstackPb.DnnUnstack.newBuilder().setName(n).setAxis(l.axis))
            is UniLayerReshape -> b.setReshape(DnnReshapePb.DnnReshape.newBuilder().setName(n))
            is UniLayerSqueeze -> b.setSqueeze(named)
            is UniLayerIdentity -> b.setIdentity(named)
            is UniLayerCast -> b.setCast(DnnCastPb.DnnCast.newBuilder().setName(n))
            is UniLayerBroadcast -> b.setBroadcastTo(DnnBroadcastToPb.DnnBroadcastTo.newBuilder().setName(n))
            is UniLayerTranspose -> b.setTranspose(DnnTransposePb.DnnTranspose.newBuilder().setName(n).addAllAxisSelect(l.axisSelect))
            is UniLayerTransform -> b.setTransform(DnnTransformPb.DnnTransform.newBuilder().setName(n))
            is UniLayerSlice -> b.setSlice(DnnGraphNodePb.DnnSlice.newBuilder().setName(n).setSliceConfig(DnnGraphNodePb.DnnSlice.SliceConfig.newBuilder().addAllBegin(l.begin)))
            is UniLayerStrideSlice -> b.setStrideslice(DnnGraphNodePb.DnnStrideSlice.newBuilder().setName(n).addAllBegin(l.begin).addAllStrides(l.stride))
            is UniLayerPad -> b.setPad(DnnPadPb.DnnPad.newBuilder().setName(n).setConstantValues(l.constantValues)
                .setShape(DnnPadPb.DnnPad.Shape.newBuilder().addAllIntData(l.padList.flatMap { listOf(it.first, it.second) })))
            is UniLayerClip -> b.setClip(DnnClipPb.DnnClip.newBuilder().setName(n).setMinValue(l.minValue).setMaxValue(l.maxValue))
            is UniLayerResize -> b.setResize(DnnResizePb.DnnResize.newBuilder().setName(n).addAllNewSize(listOf(l.height, l.width))
                .setMethod(if (l.method == ResizeMethod.NEAREST) DnnResizePb.DnnResize.Method.NEAREST else DnnResizePb.DnnResize.Method.BILINEAR))
            is UniLayerReduceSum -> b.setReduceSum(DnnReduceSumPb.DnnReduceSum.newBuilder().setName(n).addAllDims(l.axes).setKeepDims(l.keepDims))
            is UniLayerReduceMean -> b.setReduceMean(DnnReduceMeanPb.DnnReduceMean.newBuilder().setName(n).addAllDims(l.axes).setKeepDims(l.keepDims))
            is UniLayerReduceMax -> b.setReduceMax(DnnReduceMaxPb.DnnReduceMax.newBuilder().setName(n).addAllDims(l.axes).setKeepDims(l.keepDims))
            is UniLayerNorm -> b.setNorm(DnnNormPb.DnnNorm.newBuilder().setName(n).addAllDims(l.axes).setKeepDims(l.keepDims))
            is UniLayerLayerNorm -> b.setLayerNorm(DnnLayerNormPb.DnnLayerNorm.newBuilder().setName(n).setEpsilon(l.epsilon))
            is UniLayerGroupNorm -> b.setGroupNorm(DnnGroupNormPb.DnnGroupNorm.newBuilder().setName(n).setEpsilon(l.epsilon).setNumGroups(l.numGroups))
            is UniLayerBatchNorm -> b.setBatchNorm(named)
            is UniLayerDecode -> b.setDecode(DnnDecodePb.DnnDecode.newBuilder().setName(n).addAllClippingList(l.clippingList.map { it.toDouble() })
                .addAllScaleFactors(l.scaleFactors).setCoordinateOrientation(l.coordinateOrientation))
            is UniLayerMultiClassNonMaxSuppression -> b.setNms(DnnMultiClassNonMaxSuppressionPb.DnnMultiClassNonMaxSuppression.newBuilder().setName(n).setMaxTotalSize(l.maxDetections)
                .setIouThresh(l.iouThreshold).setScoreThresh(l.scoreThreshold))
            is UniLayerMultiClassNonMaxSuppressionOBB ->
                b.setNmsObb(DnnMultiClassNonMaxSuppressionOBBPb.DnnMultiClassNonMaxSuppressionOBB.newBuilder().setName(n).setMaxTotalSize(l.maxDetections)
                    .setIouThresh(l.iouThreshold).setScoreThresh(l.scoreThreshold))
            else -> return null
        }
        return b.build()
    }
}
