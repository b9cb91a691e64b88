package parser.parser_dnn_to_dsp

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.common.DnnQInfoShapeType

import dsp.common.Calc
import dsp.common.enums.TensorLayout
import dsp.common.tensorflp.TensorDescFlp
import dsp.common.tensorflp.TensorFlp

import execution_model.ExecModelConverter
import execution_model.ExecutionModel
import execution_model.FlnNode

import graph.NnGraph

import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.stream.Collectors

import kotlin.math.min

import uni.model.model.UniModel

import uni_extensions.Serializer

/**
 * All instances share one lazily loaded model list, so setInputPath must be called before the
 * first instance, numOfNets or l2StaticInfo.
 */
class DnnConvModel
/**
 * creates the wrapper for the execution model with the given index
 *
 * @param netId model ID/index in the loaded uni-model
 */
constructor(netId: Int) {
    val execModel: ExecutionModel

    init {
        // Valid ids are 0 until numOfNets, and reading numOfNets here loads the uni-model on first
        // use. The exception is thrown even if the assertion call returns.
        if (numOfNets <= netId) {
            val errorMessage = "Error: network number $netId does NOT exist in DnnConv model!"
            Logger.assertOrError(false, errorMessage)
            throw IllegalArgumentException(errorMessage)
        }
        execModel = models[netId]
    }

    /**
     * auxiliary short function that converts Tensor Id to Layer name
     *
     * @param tensorId  Tensor id
     */
    private fun tensorIdToTensorName(tensorId: String): String {
        // Ids have the form name:port (see getPortId), so "conv1:0" gives "conv1". An id without
        // ':' makes indexOf return -1, and substring then throws.
        return tensorId.substring(0, tensorId.indexOf(":"))
    }

    /**
     * method constructs [TensorFlp] object,
     * based on the tensorId and the const tensors of the execution model
     *
     * @param tensorId String
     */
    fun readTensorId(tensorId: String): TensorFlp {
        val tensorDesc = getTensorDesc(tensorId)
        val constLayerId = tensorIdToTensorName(tensorId)
        var flp: TensorFlp
        try {
            val tensorData = execModel.constTensors.getTensor(constLayerId)
            // Recurrent values are truncated toward zero, so 2.9 becomes 2.
            if (tensorData.recurrentValuesOpt != null) {
                val recurrentValuesListDouble = Arrays.stream(tensorData.recurrentValuesOpt).boxed().collect(Collectors.toList())
                val recurrentValuesListInt = ArrayList<Int>()
                for (oneDouble in recurrentValuesListDouble)
                    recurrentValuesListInt.add(oneDouble.toInt())
                tensorDesc.recurrentValues = recurrentValuesListInt
            }
            flp = TensorFlp(tensorDesc, tensorData.data)
        } catch (e: IOException) {
            // An unreadable const tensor is logged and thrown on, so no empty TensorFlp stands in
            // for its data.
            Logger.assertOrError(false, e.message)
            throw UncheckedIOException(e)
        }

        return flp
    }

    /**
     * method returns QInfo (information from TensorTablePB)
     * by specified Tensor
     *
     * @param tensorId name of the tensor
     */
    fun getQInfo(tensorId: String?): TensorTablePB.QInfo {
        val tensorInfo = getTensorInfo(tensorId)
        // Throws NullPointerException when the id is not in the tensor table.
        return tensorInfo!!.qInfo
    }

    /**
     * creates a [TensorDescFlp] object
     * (including all used arguments of Shape / Size / Pads etc.)
     * for a DNN layer Tensor ID
     *
     * @param tensorId Tensor Id
     */
    fun getTensorDesc(tensorId: String?): TensorDescFlp {

        Logger.debug("attempting to read TensorId = $tensorId")

        // An unknown or null id throws NullPointerException here.
        val info = getTensorInfo(tensorId)!!

        val smntcsInfo = info.semantics.semanticList
        val shape = info.dimsList
        val dynMemAddr = info.dynamicMemoryAddress
        val dynMemSize = info.dynamicMemorySize
        val staticMemAddr = info.staticMemoryAddress
        val staticMemSize = info.staticMemorySize
        val nbits = info.qInfo.nbits
        var mlAxis = info.qInfo.mlAxis

        // -1 means the last axis, so shape [1,16,16,32] gives mlAxis 3.
        if (mlAxis == -1) {
            mlAxis = shape.size - 1
        }

        // This check comes after the -1 default, so per-element quantization always ends with axis
        // 0.
        if (info.qInfo.qInfoShapeType == DnnQInfoShapeType.QInfoShapeType.PerElement) {
            mlAxis = 0
        }

        val numSegments = info.qInfo.mlCount
        val qType = info.qInfo.qType!!
        val qUnsigned = qType.contains("unsigned") && unsignedSupport
        val simdAxis = info.serializationInfo.simdAxis
        val axisInfoList = info.serializationInfo.axisInfoList

        // Maps each axis order back to its dimension index, so orders [2,0,1] give [1,2,0]. Orders
        // must be a permutation of the shape indices, otherwise slots keep -1 or the index is out
        // of range.
        val axisListFlnInv = Calc.getConstList(axisInfoList.size, -1)
        val prePad = ArrayList<Int>()
        val postPad = ArrayList<Int>()

        for (i in shape.indices) {
            axisListFlnInv[axisInfoList[i].order] = i

            prePad.add(axisInfoList[i].prePad)
            postPad.add(axisInfoList[i].postPad)
        }

        val initialMlList = info.qInfo.mlList
        var mlList: MutableList<Double> = ArrayList(initialMlList)
        // The nCopies list is read-only, so any later write to mlList throws.
        if (mlList.isEmpty()) {
            // no ML given: use 8 for every segment
            mlList = Collections.nCopies(numSegments, 8.0)
        } else {
            // For 9-bit tensors mlList needs at least numSegments entries, or the write throws.
            for (ch in 0 until numSegments) {
                if (nbits == 9) {
                    // 9-bit tensors always get ML 8
                    mlList[ch] = 8.0
                }
            }
        }

        val tensortype = info.type
        val isConst = tensortype == TensorTablePB.TensorInfoType.CONST

        val dnnLayout = info.tensorLayout
        // Every layout other than CHW is treated as HWC.
        var flpLayout = TensorLayout.H_W_C
        if (dnnLayout == TensorTablePB.TensorLayout.ChwTensorLayout) {
            flpLayout = TensorLayout.C_H_W
        }

        return TensorDescFlp(
                shape,
                mlList,
                nbits,
                tensorId!!,
                mlAxis,
                dynMemAddr,
                dynMemSize,
                staticMemAddr,
                staticMemSize,
                tensorId,
                qUnsigned,
                smntcsInfo,
                isConst,
                axisListFlnInv,
                simdAxis,
                prePad,
                postPad,
                flpLayout)
    }

    /**
     * Retrieves a [TensorTablePB.TensorInfo] from the tensor table
     * of the execution model according to its tensor id
     *
     * @param tensorId Tensor Id to search for
     */
    fun getTensorInfo(tensorId: String?): TensorTablePB.TensorInfo? {
        val tensTable = execModel.tensorTable
        // This is a linear scan: the first entry with a matching id wins, and null is returned
        // when there is none.
        for (oneTens in tensTable) {
            if (oneTens.id == tensorId) {
                return oneTens
            }
        }
        return null
    }

    /**
     * returns the arguments of the Tensor for the out tensor of the node (expected to have only one tensor..).
     * See [TensorDescFlp]
     *
     * @param flnNode node in the graph
     */
    @JvmOverloads
    fun getFlnFirstOutputTensorDescFlp(flnNode: FlnNode): TensorDescFlp {
        return getTensorDesc(getFlnFirstOutputTensorId(flnNode))
    }

    /**
     * Returns the Tensor "name" which is the Tensor "Id" for the first output tensor of the node.
     *
     * @param flnNode node in the graph
     */
    private fun getFlnFirstOutputTensorId(flnNode: FlnNode): String? {
        // "First" follows the map's iteration order. A node without outputs gives null, which then
        // fails in getTensorDesc.
        val iter = flnNode.outputTensorsMap.iterator()
        if (iter.hasNext()) {
            return iter.next().value
        }
        return null
    }

    /**
     * returns the arguments of the Tensor for the first input tensor of the node.
     * See [TensorDescFlp]
     *
     * @param flnNode node in the graph
     */
    @JvmOverloads
    fun getFlnFirstInputTensorDescFlp(flnNode: FlnNode): TensorDescFlp {
        return getTensorDesc(getFlnFirstInputTensorId(flnNode))
    }

    /**
     * returns the arguments of the Tensor for the idx input tensor of the node
     *
     * @param flnNode node
     */
    @JvmOverloads
    fun getFlnIdxInputTensorDescFlp(flnNode: FlnNode, idx: Int): TensorDescFlp {
        return getTensorDesc(getFlnIdxInputTensorId(flnNode, idx))
    }

    /**
     * returns the arguments of the Tensor for all input tensors of the node
     * See [TensorDescFlp]
     *
     * @param flnNode node to search for
     */
    @JvmOverloads
    fun getFlnInputsTensorDescFlpList(flnNode: FlnNode): List<TensorDescFlp> {
        val ret = ArrayList<TensorDescFlp>()
        // Indices follow the map's iteration order, matching getFlnIdxInputTensorId; each lookup
        // rescans the map from the start.
        for (cnt in flnNode.inputTensorsMap.entries.indices) {
            val oneResult = getTensorDesc(getFlnIdxInputTensorId(flnNode, cnt))
            ret.add(oneResult)
        }
        return ret
    }

    /**
     * returns the arguments ([TensorDescFlp]) of the Tensor for all output tensors of the node
     * See [TensorDescFlp]
     *
     * @param flnNode node to search for
     */
    @JvmOverloads
    fun getFlnOutputsTensorDescFlpList(flnNode: FlnNode): List<TensorDescFlp> {
        val ret = ArrayList<TensorDescFlp>()
        for (cnt in flnNode.outputTensorsMap.entries.indices) {
            val oneResult = getTensorDesc(getFlnIdxOutputTensorId(flnNode, cnt))
            ret.add(oneResult)
        }
        return ret
    }

    /**
     * Returns the Tensor "name" which is the Tensor "Id" for the first input tensor of the node.
     *
     * @param flnNode node in the graph
     */
    private fun getFlnFirstInputTensorId(flnNode: FlnNode): String? {

        var iter = flnNode.inputTensorsMap.iterator()
        if (iter.hasNext()) {
            return iter.next().value
        }
        return null
    }

    /**
     * Returns the Tensor "name" which is the Tensor "Id" for the idx input tensor of the node

     * @param flnNode node in the graph
     */
    private fun getFlnIdxInputTensorId(flnNode: FlnNode, idx: Int): String? {
        var cnt = 0
        for (oneEntry in flnNode.inputTensorsMap.entries) {
            // An idx at or beyond the number of entries returns null.
            if (idx == cnt++)
                return oneEntry.value
        }
        return null
    }

    /**
     * Returns the Tensor "name" which is the Tensor "Id" for the idx output tensor of the node
     *
     * @param flnNode node to search for
     */
    private fun getFlnIdxOutputTensorId(flnNode: FlnNode, idx: Int): String? {
        var cnt = 0
        for (oneEntry in flnNode.outputTensorsMap.entries) {
            if (idx == cnt++)
                return oneEntry.value
        }
        return null
    }

    companion object {
        private lateinit var inputPath: File

        fun setInputPath(inputPath: String) {
            Companion.inputPath = File(inputPath)
        }

        /**
         * Built once on first access. Without a uni-model there are no nets, so every constructor
         * call fails.
         */
        private val models: List<ExecutionModel> by lazy {
            val uniModel = readUniModel()
            if (uniModel != null) {
                uniModel.uniGraphs.indices.map {index ->
                    ExecModelConverter.convert(NnGraph.fromUniModel(uniModel, index))
                }
            } else {
                emptyList()
            }
        }

        private val unsignedSupport = true

        private fun readUniModel(): UniModel? {
            // listFiles returns null for a non-directory or an I/O error, so !! throws there.
            // Reading inputPath before setInputPath throws UninitializedPropertyAccessException.
            val umFiles = inputPath.listFiles()!!.filter { it.name.endsWith(".final.um.pb") }
            return when (umFiles.size) {
                0 -> null
                1 -> Serializer.load(umFiles.first().path)
                else -> throw IllegalStateException("More than one final uni-model found in $inputPath")
            }
        }

        val numOfNets: Int by lazy {
            models.size
        }

        val l2StaticInfo: Pair<Int, Int> by lazy {
            // Lowest coefficient start over all nets paired with the summed sizes, so (0x100, 64)
            // and (0x80, 32) give (0x80, 96). With no nets the result is (Int.MAX_VALUE, 0).
            var start = Int.MAX_VALUE
            var size = 0

            for (execModel in models) {
                val allocationInfo = execModel.allocationInfo
                start = min(start, allocationInfo.coefficientsStartAddress)
                size += allocationInfo.coefficientsSize
            }
            start to size
        }

        fun getPortId(layerName: String, portIdx: Int): String {
            // Inverse of tensorIdToTensorName: ("conv1", 0) gives "conv1:0".
            return "$layerName:$portIdx"
        }
    }
}
