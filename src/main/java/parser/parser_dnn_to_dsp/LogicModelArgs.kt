/*
 * Turns raw argument strings, where NO_PARAM marks an argument that was not given, into settings
 * for model conversion. Construction has a side effect: it sets DnnConvModel's input path and then
 * derives the net list, defaulting to every net the model reports. getFlnIndices picks which FLN
 * indices of a loaded model to process, taking the first option given: a from/len range, an
 * explicit list, layer or FLN type filters, or else all FLNs.
 */
package parser.parser_dnn_to_dsp

import dsp.common.Calc
import dsp.common.Param
import dsp.common.SystemSettings
import execution_model.FlnNode

class LogicModelArgs(
    outDirPathString: String,
    val execModelPath: String,
    debugModeString: String,
    private var netIdListString: String,
    private var fromString: String,
    private var lenString: String,
    private var flnTypeListString: String,
    private var layerTypeListString: String,
    private var flnListString: String,
    var hwTypeStr: String,
    val memSizeStr: String
) {
    /**
     * Without an exec model path, output goes to a fixed temp directory under WORK_DIR and
     * outDirPathString is ignored.
     */
    val outDirPath: String = if (execModelPath != NO_PARAM) {
        outDirPathString
    } else {
        Calc.fullfile(SystemSettings.WORK_DIR, "build", "testoutput", "temp", "EtdModelGeneration")
    }
    /**
     * The flag is parsed only when given, so a missing argument means false.
     */
    val debugMode: Boolean = debugModeString != NO_PARAM && Param(debugModeString).boolean
    var netIdList: MutableList<Int> = ArrayList()

    init {
        // Runs before the netIdList default, which reads DnnConvModel.numOfNets; with 3 nets the
        // default is [0, 1, 2].
        DnnConvModel.setInputPath(execModelPath)
        netIdList = if (netIdListString != NO_PARAM) {
            Param(netIdListString).intList
        } else {
            ArrayList((0 until DnnConvModel.numOfNets).toMutableList())
        }
    }

    fun getFlnIndices(flnModel: DnnConvModel): List<Int> {
        // A range needs both from and len, and a len of "all" falls through to the next options.
        // Non-numeric values throw NumberFormatException from toInt.
        return if (fromString != NO_PARAM && lenString != NO_PARAM && lenString != "all") {
            val from = fromString.toInt()
            val length = lenString.toInt()
            getFlnList(from, length)
        } else if (flnListString != NO_PARAM) {
            Param(flnListString).getIntList()
        } else if (flnTypeListString != NO_PARAM && flnTypeListString != "ALL" || layerTypeListString != NO_PARAM && layerTypeListString != "ALL") {
            var layerTypeList = Param(layerTypeListString).getStringList()
            var flnTypeList = Param(flnTypeListString).getStringList()
            if (layerTypeListString == NO_PARAM) layerTypeList = Param("ALL").getStringList()
            if (flnTypeListString == NO_PARAM) flnTypeList = Param("ALL").getStringList()
            getFlnListByType(layerTypeList!!, flnTypeList!!, flnModel)
        } else {
            // Fallback: every FLN index, passing start 0, step 1 and the FLN count to
            // Calc.getSeries.
            getFlnList(0, flnModel.execModel.flnNodes!!.size)
        }
    }

    private fun getFlnList(fromFLn: Int, nofFlns: Int): List<Int> {
        return Calc.getSeries(fromFLn, 1, nofFlns)
    }

    private fun getFlnListByType(
        layerTypeList: List<String>,
        flnTypes: List<String>,
        flnModel: DnnConvModel
    ): List<Int> {
        val dnnConvFlnIndices = ArrayList<Int>()
        try {
            val size = flnModel.execModel.flnNodes!!.size
            for (flnIdx in 0 until size) {
                val flnNode = flnModel.execModel.flnNodes?.get(flnIdx)
                // Containing NO_PARAM disables the layer filter; a list containing "ALL" passes
                // every FLN in isFlnContainLayerType.
                if (!layerTypeList.contains(NO_PARAM)) {
                    if (!isFlnContainLayerType(
                            flnNode!!,
                            layerTypeList
                        )
                    ) continue
                }
                // FLN type filtering is delegated to DnnConvParser.isFlnType; let only hands over
                // the same list.
                if (!flnTypes.contains(NO_PARAM) && !flnTypes.let {
                        DnnConvParser.isFlnType(
                            flnNode,
                            flnModel,
                            it
                        )
                    }) continue
                dnnConvFlnIndices.add(flnIdx)
            }
        } catch (e: RuntimeException) {
            Logger.assertOrError(false, e.message)
        }
        return dnnConvFlnIndices
    }

    private fun isFlnContainLayerType(flnNode: FlnNode, layerTypeList: List<String>): Boolean {
        if (layerTypeList.contains("ALL")) {
            return true
        }

        val allLayerKind = flnNode.allLayerKind
        // Matches when any layer kind in the FLN is listed; kinds {A, B} and list [B] give true.
        return allLayerKind.intersect(layerTypeList.toSet()).isNotEmpty()
    }

    /**
     * Logs through debug only; the optional arguments appear only when they were given.
     */
    fun printArguments() {
        Logger.debug("EXEC MODEL PATH: $execModelPath")
        Logger.debug("OUTPUT PATH: $outDirPath")
        Logger.debug("DEBUG MODE: $debugMode")

        if (netIdListString != NO_PARAM) {
            Logger.debug("NET_ID: " + netIdListString)
        }
        if (layerTypeListString != NO_PARAM) {
            Logger.debug("LAYER_TYPES: " + layerTypeListString)
        }
        if (flnTypeListString != NO_PARAM) {
            Logger.debug("FLN_TYPES: " + flnTypeListString)
        }
    }

    companion object {
        // Value of an argument that was not given
        const val NO_PARAM = "empty"
    }
}
