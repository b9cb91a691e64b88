/*
 * Exports the tensor layout of a DnnConvModel's execution model, one CSV row per input or output
 * tensor of each FLN node, with direction, layer node case, port, dims, quantization axis and
 * bits, and dynamic and static memory address and size. Alongside the CSV it writes two text files
 * of FLN ids that pass the standalone test and the optional layer-type and FLN-type filters. The
 * model is built once in the constructor and kept in flnModel, which every method reads.
 * readFlnModelModel drives the export, and the private helpers split "layer:port" keys, resolve a
 * layer's node case and apply the filters.
 */
package parser.parser_dnn_to_dsp

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.Calc
import dsp.common.CsvToolWrite
import dsp.common.FileTools
import dsp.common.Tuple2
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException

/**
 * Wraps the DnnConvModel built for netId. If building it throws a RuntimeException, so does the
 * constructor.
 */
class DnnConvParser(netId: Int) {

    /**
     * Set only by init. Every method dereferences it with !!, so if a caller sets it to null, the
     * next call throws NullPointerException.
     */
    var flnModel: DnnConvModel? = null

    /**
     * The failure is logged at debug level and thrown on, so a bad netId yields no parser object.
     */
    init {
        try {
            flnModel = DnnConvModel(netId)
        } catch (e: RuntimeException) {
            Logger.debug(e.message)
            throw e
        }
    }

    /**
     * Exports every FLN node from index 0 to the last, with no layer-type or FLN-type filter. Any
     * RuntimeException is logged at error level and swallowed, so the caller gets no signal that
     * the export stopped partway. Such exceptions include a null model, a port that is not a
     * number, and a tensor id with no info.
     */
    fun readFlnModelModel(filePath: String?) {
        try {
            val flnFrom = 0
            val nofFlns = flnModel!!.execModel.flnNodes.size
            readFlnModelModel(flnFrom, nofFlns, filePath)
        } catch (e: RuntimeException) {
            Logger.error(e.message)
        }
    }

    @JvmOverloads
    fun readFlnModelModel(flnFrom: Int, nofFlns: Int, filePath: String?, layerTypes: List<String>? = null, flnTypes: List<String>? = null) {
        // The writers are declared outside the try block so the finally block can close whichever
        // of them were opened before a failure.
        var flnSaListChipWriter: BufferedWriter? = null
        var flnSaListSimWriter: BufferedWriter? = null
        var flnSaChipListFileWriter: FileWriter? = null
        var flnSaSimListFileWriter: FileWriter? = null
        var writer: CsvToolWrite? = null
        try {
            // The parent directory of filePath is created first, and both id-list files are placed
            // in that same directory.
            FileTools.createDir(FileTools.getFileDir(filePath))

            // A null filePath throws NullPointerException here, and this method does not catch it.
            writer = CsvToolWrite(filePath!!)

            // The column order must match the array built by getLayerPortInfo, so a change to one
            // needs the same change to the other.
            val titles = arrayOf(
                    "DnnConvFlnId",
                    "Direction",
                    "NodeCase",
                    "PortId",
                    "Dims",
                    "MlAxis",
                    "Bits",
                    "dynamicMemAddr",
                    "dynamicMemSize",
                    "staticMemAddr",
                    "staticMemSize"
            )
            writer.writeNext(titles)

            //统计所有独立存在的fln
            val flnSaChipListFilePath = Calc.fullfile(FileTools.getFileDir(filePath), "flnSaChipList.txt")
            // FileWriter with only a path truncates any existing file, so each run replaces the
            // lists from the previous run.
            flnSaChipListFileWriter = FileWriter(flnSaChipListFilePath)
            flnSaListChipWriter = BufferedWriter(flnSaChipListFileWriter)

            val flnSaSimListFilePath = Calc.fullfile(FileTools.getFileDir(filePath), "flnSaSimList.txt")
            flnSaSimListFileWriter = FileWriter(flnSaSimListFilePath)
            flnSaListSimWriter = BufferedWriter(flnSaSimListFileWriter)

            // CSV rows are written for every node in the range. The filters below decide only
            // which ids go into the two list files.
            for (dnnConvFlnId in flnFrom until flnFrom + nofFlns) {
                val flnNode = flnModel!!.execModel.flnNodes[dnnConvFlnId]
                //read input tensors
                for ((layerPortInfo, tensorId) in flnNode.inputTensorsMap) {
                    val csvData = getLayerPortInfo(dnnConvFlnId, true, layerPortInfo, tensorId)
                    writer.writeNext(csvData)
                }
                //read output tensors
                for ((layerPortInfo, tensorId) in flnNode.outputTensorsMap) {
                    val csvData = getLayerPortInfo(dnnConvFlnId, false, layerPortInfo, tensorId)
                    writer.writeNext(csvData)
                }

                // A null layerTypes list passes every node. Otherwise isFlnContainLayerType needs
                // "ALL" or a layer whose kind equals one of the listed strings.
                if (layerTypes == null || isFlnContainLayerType(flnNode, layerTypes)) {
                    // The FLN-type check can run twice for the same node, once for each list. Each
                    // run calls the parsers' checkFln again.
                    if (isFlnStandAloneOnChip(flnNode) && (flnTypes == null || isFlnType(flnNode, flnModel, flnTypes))) {
                        flnSaListChipWriter.write(dnnConvFlnId.toString())
                        flnSaListChipWriter.newLine()
                    }
                    // isFlnStandAloneOnSim returns the chip result, so the sim list always holds
                    // the same ids as the chip list.
                    if (isFlnStandAloneOnSim(flnNode) && (flnTypes == null || isFlnType(flnNode, flnModel, flnTypes))) {
                        flnSaListSimWriter.write(dnnConvFlnId.toString())
                        flnSaListSimWriter.newLine()
                    }
                }
            }
        } catch (e: IOException) {
            // An IOException from opening or writing any file ends the loop here, and its stack
            // trace is passed to Logger.assertOrError with a false condition.
            Logger.assertOrError(false, e.stackTraceToString())
        } finally {
            // Each BufferedWriter is closed before its FileWriter so its buffered ids reach the
            // file. Each close has its own try block, so one failure is logged and the remaining
            // writers are still closed.
            if (flnSaListChipWriter != null) {
                try {
                    flnSaListChipWriter.close()
                } catch (e: IOException) {
                    Logger.error(e.message)
                }
            }
            if (flnSaChipListFileWriter != null) {
                try {
                    flnSaChipListFileWriter.close()
                } catch (e: IOException) {
                    Logger.error(e.message)
                }
            }
            if (flnSaListSimWriter != null) {
                try {
                    flnSaListSimWriter.close()
                } catch (e: IOException) {
                    Logger.error(e.message)
                }
            }
            if (flnSaSimListFileWriter != null) {
                try {
                    flnSaSimListFileWriter.close()
                } catch (e: IOException) {
                    Logger.error(e.message)
                }
            }
            if (writer != null) {
                try {
                    writer.close()
                } catch (e: IOException) {
                    Logger.error(e.message)
                }
            }
        }
    }

    /**
     * Builds one CSV row in title order. inOrOut true gives "in" and false gives "out". A key
     * "conv1:2" yields port 2 and a NodeCase found by matching "conv1" against the node's layers.
     */
    private fun getLayerPortInfo(dnnConvFlnId: Int, inOrOut: Boolean, layerIdAndPort: String, tensorId: String): Array<String> {
        val flnNode = flnModel!!.execModel.flnNodes[dnnConvFlnId]
        val direction = if (inOrOut) "in" else "out"
        val layerIdAndPortId: Tuple2<String, Int> = layerIdAndPortIdSplit(layerIdAndPort)
        val layerId: String = layerIdAndPortId.first
        // Every tensor id in the node maps must have info in the model. A null result makes the !!
        // on the next use of tensorInfo throw NullPointerException.
        val tensorInfo: TensorTablePB.TensorInfo? = flnModel!!.getTensorInfo(tensorId)
        val nodeCaseStr = getLayerIdType(flnNode, layerId)
        // The dims list goes into the row through List.toString, in a bracketed comma-separated
        // form such as [1, 224, 224, 3].
        val dims = tensorInfo!!.dimsList
        val mlAxis = tensorInfo.qInfo.mlAxis
        val nofBits = tensorInfo.qInfo.nbits
        val dynamicMemAddr = tensorInfo.dynamicMemoryAddress
        val dynamicMemSize = tensorInfo.dynamicMemorySize
        val staticMemAddr = tensorInfo.staticMemoryAddress
        val staticMemSize = tensorInfo.staticMemorySize

        return arrayOf(
                dnnConvFlnId.toString(),
                direction,
                nodeCaseStr,
                layerIdAndPortId.second.toString(),
                dims.toString(),
                mlAxis.toString(),
                nofBits.toString(),
                dynamicMemAddr.toString(),
                dynamicMemSize.toString(),
                staticMemAddr.toString(),
                staticMemSize.toString()
        )
    }

    /**
     * Splits at the first colon and parses the rest as an Int. "conv1:2" gives ("conv1", 2), and
     * "conv1" with no colon gives ("conv1", 0). "conv1:" or "a:b:1" throws NumberFormatException
     * from toInt.
     */
    private fun layerIdAndPortIdSplit(layerIdAndPort: String): Tuple2<String, Int> {
        val index = layerIdAndPort.indexOf(":")
        var layerId = ""
        var portId = 0
        if (index != -1) {
            layerId = layerIdAndPort.substring(0, index)
            portId = layerIdAndPort.substring(index + 1).toInt()
        } else {
            layerId = layerIdAndPort
        }
        return Tuple2<String, Int>(layerId, portId)
    }

    /**
     * Scans the node's layers in order and returns at the first whose name equals layerId. A
     * wildcard layer yields its kind, and a DNN node yields its node case name. If no layer
     * matches, it returns the string "null", which is written as the NodeCase cell.
     */
    private fun getLayerIdType(flnNode: FlnNode, layerId: String): String {
        val nofLayers = flnNode.layerNodes.size
        for (layerIdx in 0 until nofLayers) {
            // check if it's a wildcard layer
            if (flnNode.layerNodes[layerIdx].hasWildcardLayer()) {
                if (flnNode.layerNodes[layerIdx].wildcardLayer.name == layerId)
                    return flnNode.layerNodes[layerIdx].wildcardLayer.kind
                else
                    continue
            } else {

                // nodeCase is the protobuf oneof case enum, so nodeCaseStr is the enum constant
                // name of whichever op field is set.
                val dnnGraphNode: DnnGraphNodePb.DnnGraphNode =
                        flnNode.layerNodes[layerIdx].dnnNode
                val nodeCaseStr = dnnGraphNode.nodeCase.toString()
                // Every branch returns the same nodeCaseStr. They differ only in which op
                // message's name is compared. A node whose case is not in this chain is skipped
                // even if its name equals layerId.
                if (dnnGraphNode.hasPlaceholder()) {
                    if (dnnGraphNode.placeholder.name == layerId)
                        return nodeCaseStr // It's a PLACEHOLDER
                    else
                        continue
                } else if (dnnGraphNode.hasOutput()) {
                    if (dnnGraphNode.output.name == layerId)
                        return nodeCaseStr // It's a Output
                    else
                        continue
                } else if (dnnGraphNode.hasConst()) {
                    if (dnnGraphNode.const.name == layerId)
                        return nodeCaseStr // It's a Const
                    else
                        continue
                } else if (dnnGraphNode.hasQvariable()) {
                    if (dnnGraphNode.qvariable.name == layerId)
                        return nodeCaseStr // It's a Qvariable
                    else
                        continue
                } else if (dnnGraphNode.hasSqueeze()) {
                    if (dnnGraphNode.squeeze.name == layerId)
                        return nodeCaseStr // It's a Squeeze
                    else
                        continue
                } else if (dnnGraphNode.hasRelu()) {
                    if (dnnGraphNode.relu.name == layerId)
                        return nodeCaseStr // It's a Relu
                    else
                        continue
                } else if (dnnGraphNode.hasReluX()) {
                    if (dnnGraphNode.reluX.name == layerId)
                        return nodeCaseStr // It's a ReluX
                    else
                        continue
                } else if (dnnGraphNode.hasSigmoid()) {
                    if (dnnGraphNode.sigmoid.name == layerId)
                        return nodeCaseStr // It's a Sigmoid
                    else
                        continue
                } else if (dnnGraphNode.hasSoftmax()) {
                    if (dnnGraphNode.softmax.name == layerId)
                        return nodeCaseStr // It's a Softmax
                    else
                        continue
                } else if (dnnGraphNode.hasConv2D()) {
                    if (dnnGraphNode.conv2D.name == layerId)
                        return nodeCaseStr // It's a Conv2d
                    else
                        continue
                } else if (dnnGraphNode.hasConv2Dtranspose()) {
                    if (dnnGraphNode.conv2Dtranspose.name == layerId)
                        return nodeCaseStr // It's a Conv2Dtranspose
                    else
                        continue
                } else if (dnnGraphNode.hasMatMulBias()) {
                    if (dnnGraphNode.matMulBias.name == layerId)
                        return nodeCaseStr // It's a MatMulBias
                    else
                        continue
                } else if (dnnGraphNode.hasAvgPool()) {
                    if (dnnGraphNode.avgPool.name == layerId)
                        return nodeCaseStr // It's a AvgPool
                    else
                        continue
                } else if (dnnGraphNode.hasMaxPool()) {
                    if (dnnGraphNode.maxPool.name == layerId)
                        return nodeCaseStr // It's a MaxPool
                    else
                        continue
                } else if (dnnGraphNode.hasChwToHwc()) {
                    if (dnnGraphNode.chwToHwc.name == layerId)
                        return nodeCaseStr // It's a ChwToHwc
                    else
                        continue
                } else if (dnnGraphNode.hasAdd()) {
                    if (dnnGraphNode.add.name == layerId)
                        return nodeCaseStr // It's an Add
                    else
                        continue
                } else if (dnnGraphNode.hasHwcToCwh()) {
                    if (dnnGraphNode.hwcToCwh.name == layerId)
                        return nodeCaseStr // It's a HwcToCwh
                    else
                        continue
                } else if (dnnGraphNode.hasConcat()) {
                    if (dnnGraphNode.concat.name == layerId)
                        return nodeCaseStr // It's a Concat
                    else
                        continue
                } else if (dnnGraphNode.hasSplit()) {
                    if (dnnGraphNode.split.name == layerId)
                        return nodeCaseStr // It's a Split
                    else
                        continue
                } else if (dnnGraphNode.hasSlice()) {
                    if (dnnGraphNode.slice.name == layerId)
                        return nodeCaseStr // It's a Slice
                    else
                        continue
                } else if (dnnGraphNode.hasReshape()) {
                    if (dnnGraphNode.reshape.name == layerId)
                        return nodeCaseStr // It's a Reshape
                    else
                        continue
                } else if (dnnGraphNode.hasNms()) {
                    if (dnnGraphNode.nms.name == layerId)
                        return nodeCaseStr // It's a Nms
                    else
                        continue
                } else if (dnnGraphNode.hasNmsObb()) {
                    if (dnnGraphNode.nmsObb.name == layerId)
                        return nodeCaseStr // It's a Nms Obb
                    else
                        continue
                } else if (dnnGraphNode.hasTranspose()) {
                    if (dnnGraphNode.transpose.name == layerId)
                        return nodeCaseStr // It's a Transpose
                    else
                        continue
                } else if (dnnGraphNode.hasIdentity()) {
                    if (dnnGraphNode.identity.name == layerId)
                        return nodeCaseStr // It's a Identity
                    else
                        continue
                } else if (dnnGraphNode.hasMul()) {
                    if (dnnGraphNode.mul.name == layerId)
                        return nodeCaseStr // It's a Mul
                    else
                        continue
                } else if (dnnGraphNode.hasRoiAlign()) {
                    if (dnnGraphNode.roiAlign.name == layerId)
                        return nodeCaseStr // It's a roi Align
                    else
                        continue
                } else if (dnnGraphNode.hasFusedbn()) {
                    if (dnnGraphNode.fusedbn.name == layerId)
                        return nodeCaseStr // It's a Fusedbn
                    else
                        continue
                } else if (dnnGraphNode.hasReduceMean()) {
                    if (dnnGraphNode.reduceMean.name == layerId)
                        return nodeCaseStr // It's a reduce Mean
                    else
                        continue
                } else if (dnnGraphNode.hasPad()) {
                    if (dnnGraphNode.pad.name == layerId)
                        return nodeCaseStr // It's a Pad
                    else
                        continue
                } else if (dnnGraphNode.hasRsqrt()) {
                    if (dnnGraphNode.rsqrt.name == layerId)
                        return nodeCaseStr // It's a Rsqrt
                    else
                        continue
                } else if (dnnGraphNode.hasSub()) {
                    if (dnnGraphNode.sub.name == layerId)
                        return nodeCaseStr // It's a Sub
                    else
                        continue
                } else if (dnnGraphNode.hasBatchNorm()) {
                    if (dnnGraphNode.batchNorm.name == layerId)
                        return nodeCaseStr // It's a BatchNorm
                    else
                        continue
                } else if (dnnGraphNode.hasSliceWrite()) {
                    if (dnnGraphNode.sliceWrite.name == layerId)
                        return nodeCaseStr // It's a SliceWrite
                    else
                        continue
                } else if (dnnGraphNode.hasSliceRead()) {
                    if (dnnGraphNode.sliceRead.name == layerId)
                        return nodeCaseStr // It's a SliceRead
                    else
                        continue
                } else if (dnnGraphNode.hasExpanddims()) {
                    if (dnnGraphNode.expanddims.name == layerId)
                        return nodeCaseStr // It's a Expanddims
                    else
                        continue
                } else if (dnnGraphNode.hasDecode()) {
                    if (dnnGraphNode.decode.name == layerId)
                        return nodeCaseStr // It's a Decode
                    else
                        continue
                } else if (dnnGraphNode.hasCast()) {
                    if (dnnGraphNode.cast.name == layerId)
                        return nodeCaseStr // It's a Cast
                    else
                        continue
                } else if (dnnGraphNode.hasStrideslice()) {
                    if (dnnGraphNode.strideslice.name == layerId)
                        return nodeCaseStr // It's a Strideslice
                    else
                        continue
                } else if (dnnGraphNode.hasReduceSum()) {
                    if (dnnGraphNode.reduceSum.name == layerId)
                        return nodeCaseStr // It's a ReduceSum
                    else
                        continue
                } else if (dnnGraphNode.hasStack()) {
                    if (dnnGraphNode.stack.name == layerId)
                        return nodeCaseStr // It's a Stack
                    else
                        continue
                } else if (dnnGraphNode.hasFqMinmaxvars()) {
                    if (dnnGraphNode.fqMinmaxvars.name == layerId)
                        return nodeCaseStr // It's a FqMinmaxvars
                    else
                        continue
                } else if (dnnGraphNode.hasTransform()) {
                    if (dnnGraphNode.transform.name == layerId)
                        return nodeCaseStr // It's a Transform
                    else
                        continue
                } else if (dnnGraphNode.hasResize()) {
                    if (dnnGraphNode.resize.name == layerId)
                        return nodeCaseStr // It's a Resize
                    else
                        continue
                } else if (dnnGraphNode.hasSwish()) {
                    if (dnnGraphNode.swish.name == layerId)
                        return nodeCaseStr // It's a Swish
                    else
                        continue
                } else if (dnnGraphNode.hasTanh()) {
                    if (dnnGraphNode.tanh.name == layerId)
                        return nodeCaseStr // It's a Tanh
                    else
                        continue
                } else if (dnnGraphNode.hasClip()) {
                    if (dnnGraphNode.clip.name == layerId)
                        return nodeCaseStr // It's a Clip
                    else
                        continue
                }

            }
        }
        // This is the four-letter string, not Kotlin null, so callers always get a non-null value.
        return "null"
    }


    /**
     * A node is standalone unless it contains a CONST, OUTPUT, QVARIABLE or PLACEHOLDER layer.
     * FlnInfoLogic.checkFlnContainLayerType returns non-null for such a layer, and its value is
     * used only as a presence flag. A node whose first layer is a "devnull" wildcard is also not
     * standalone.
     */
    private fun isFlnStandAloneOnChip(flnNode: FlnNode): Boolean {
        val constLayerIdx = FlnInfoLogic.checkFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONST.toString())
        if (constLayerIdx != null) {
            return false
        }
        val outputLayerIdx = FlnInfoLogic.checkFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.OUTPUT.toString())
        if (outputLayerIdx != null) {
            return false
        }
        val qValLayerIdx = FlnInfoLogic.checkFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.QVARIABLE.toString())
        if (qValLayerIdx != null) {
            return false
        }
        val palceholderLayerIdx = FlnInfoLogic.checkFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.PLACEHOLDER.toString())
        if (palceholderLayerIdx != null) {
            return false
        }
        // check if it's a "devnull" wildcard layer

        val isDevnullWildcard = flnNode.layerNodes[0].hasWildcardLayer() && flnNode.layerNodes[0].wildcardLayer.kind == "devnull"
        // Only layerNodes[0] is inspected, so a devnull wildcard at a later position does not
        // exclude the node. Reading index 0 needs at least one layer node, or
        // IndexOutOfBoundsException is thrown.
        if (isDevnullWildcard) {
            return false
        }
        return true
    }

    /**
     * Applies exactly the chip rule, so a change to isFlnStandAloneOnChip also changes the sim
     * list.
     */
    private fun isFlnStandAloneOnSim(flnNode: FlnNode): Boolean {
        return isFlnStandAloneOnChip(flnNode)
    }

    /**
     * A null list or one containing "ALL" passes at once. Otherwise it returns true at the first
     * layer whose getLayerKind equals a listed string exactly, case included. An empty list
     * matches nothing, so no ids reach either list file.
     */
    private fun isFlnContainLayerType(flnNode: FlnNode, layerTypeList: List<String>?): Boolean {
        if (layerTypeList == null || layerTypeList.contains("ALL")) {
            return true
        }
        for (layerType in layerTypeList) {
            for (layerIdx in flnNode.layerNodes.indices) {
                if (flnNode.getLayerKind(layerIdx) == layerType) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * A null list or one containing "ALL" accepts the node. Otherwise each string must be a
         * FlnType constant name, and an unknown name throws IllegalArgumentException from valueOf.
         * The selector map must hold a parser for each listed type, or the !! throws
         * NullPointerException. The result is true at the first parser whose checkFln accepts the
         * node. An empty list returns false.
         */
        fun isFlnType(flnNode: FlnNode?, flnModel: DnnConvModel?, flnTypes: List<String>?): Boolean {
            if (flnTypes == null || flnTypes.contains("ALL")) {
                return true
            }
            for (flnTypeStr in flnTypes) {
                val flnType = FlnType.valueOf(flnTypeStr)
                val parser = ParserFlnSelectorMap.getFlnParserByType(flnType)!!
                if (parser.checkFln(flnModel!!, flnNode!!)) {
                    return true
                }
            }
            return false
        }
    }
}
