/*
 * Converts an execution model into a logic model and writes it as JSON. The static DnnConvModel
 * input path is set first, before any other step reads DnnConvModel. For each network id, a
 * DnnConvParser supplies a flnModel, and each selected fln node is offered to every registered
 * parser in ParserFlnSelectorMap. The resulting FlnInfoLogic entries are collected into one
 * LogicModelPerNetwork per network. The combined LogicModel then gets the L2 static start address
 * and the total L2 size before it is serialized into the output directory.
 */
package parser.parser_dnn_to_dsp

import dsp.common.Calc
import dsp.common.FileTools
import dsp.common.chip.HwDescName
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic
import dsp.logic.LogicModel
import dsp.logic.LogicModelPerNetwork
import dsp.logic.NetworkInfo

import execution_model.FlnNode
import execution_model.LayerNode

import java.util.Locale

class LogicModelGeneration(private val logicModelArgs: LogicModelArgs) {
    @Throws(RuntimeException::class)
    fun exec() {
        generateLogicModel()
    }

    /**
     * generate logic model
     */
    @Throws(RuntimeException::class)
    private fun generateLogicModel() {
        DnnConvModel.setInputPath(logicModelArgs.execModelPath)
        FileTools.createDir(logicModelArgs.outDirPath)
        // The start time is taken before the try block, so the elapsed time logged at the end
        // covers argument printing, parsing and JSON writing.
        val startRunTime =  System.currentTimeMillis()
        Logger.info("CBE component - DspConvParser has started conversion.")
        try {
            logicModelArgs.printArguments()
            val l2StaticStartAddr = DnnConvModel.l2StaticInfo.first
            DnnConvModel.l2StaticInfo.second.toInt()
            val l2TotalSIze = getL2MemSize(getHwDescName(logicModelArgs.hwTypeStr))
            val logicModelList = parseDnnConvFlnList(logicModelArgs)
            logicModelList.l2StaticStartAddress = l2StaticStartAddr
            logicModelList.l2TotalSize = l2TotalSIze
            logicModelList.toJson(LogicModel.getLogicModelFileName(), logicModelArgs.outDirPath)
            Logger.info("LogicModel generated successfully ! ")
            Logger.debug("LogicModel path is: " + logicModelArgs.outDirPath)
        } catch (e: Exception) {
            // Any failure, including a non-numeric memory size or an unsupported fln, is rethrown
            // wrapped in a RuntimeException, so the timing and finish logs below are then skipped.
            throw RuntimeException(e)
        }
        Logger.info("DspConvParser runs: " + (System.currentTimeMillis() - startRunTime) + " [msec]")
        Logger.info("CBE component - DspConvParser finished conversion.")
    }
    /**
     * parse dnn model (per network_id), to dsp NetworkLogicModel
     *
     * @param logicModelArgs: Arguments from input and derived arguments (transformed arguments in the right types and others)
     */
    @Throws(RuntimeException::class)
    fun parseDnnConvFlnList(logicModelArgs: LogicModelArgs): LogicModel {
        val logicModel = LogicModel()
        logicModel.hwDescName = getHwDescName(logicModelArgs.hwTypeStr)
        // Networks are added in netIdList order, and each one gets its own parser built from its
        // id.
        for (netId in logicModelArgs.netIdList) {
            val dnnConvParser = DnnConvParser(netId)
            if (logicModelArgs.debugMode) {
                // In debug mode the fln model is read from a per-network CSV under the output
                // directory, for example "net3/flnReader.csv" for netId 3.
                val flnModelReaderCsvPath: String = Calc.fullfile(logicModelArgs.outDirPath, "net$netId/flnReader.csv")
                dnnConvParser.readFlnModelModel(flnModelReaderCsvPath)
            }
            Logger.debug("Converter of netId=$netId is running...")
            logicModel.addLogicModel(
                netId, getLogicModel(
                    dnnConvParser.flnModel!!,
                    logicModelArgs.getFlnIndices(dnnConvParser.flnModel!!)
                )
            )
            Logger.debug("Converter of netId=$netId is done!")
        }
        Logger.info("Dsp-Dnn-Parser finished successfully !")
        return logicModel
    }

    private fun getHwDescName(hwTypeStr: String): HwDescName {
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale. Any
        // unrecognized string falls back to CARACAL without an error.
        return when (hwTypeStr.lowercase(Locale.ROOT)) {
            "caracal", "imx500" -> HwDescName.CARACAL
            "tiger", "svp8150" -> HwDescName.TIGER
            "lynx", "cxd5623gg" -> HwDescName.LYNX
            else -> HwDescName.CARACAL
        }
    }

    private fun getL2MemSize(hwDescName: HwDescName): Int {
        // The literal "empty" means no size was given. Otherwise the string must parse as an Int,
        // or toInt throws.
        if (logicModelArgs.memSizeStr == "empty") {
            // default total L2 size per hardware when no size is given
            return if (hwDescName == HwDescName.LYNX) {
                50331520
            } else {
                8388480
            }
        } else {
            return logicModelArgs.memSizeStr.toInt()
        }
    }

    /**
     * generate the logical nn model per netId, from the flnModel
     *
     * @param dnnConvFlnIndices - list of dnn-conv-model flnIds
     */
    private fun getLogicModel(flnModel: DnnConvModel, dnnConvFlnIndices: List<Int>): LogicModelPerNetwork {
        val networkInfo = NetworkInfo(flnModel.execModel.netInfo.name, flnModel.execModel.netInfo.networkId)
        val logicModelPerNetwork = LogicModelPerNetwork(networkInfo)
        // flnId numbers only the flns actually emitted, so it is dense, unlike dnnConvFlnId. For
        // example, indices [3, 5, 9] where 5 matches only the NULL type give flnId 0 for 3 and
        // flnId 1 for 9.
        var flnId = 0
        for (dnnConvFlnId in dnnConvFlnIndices) {
            val flnNode: FlnNode = flnModel.execModel.flnNodes[dnnConvFlnId]
            var convertedFlnOfDnnConv: FlnInfoLogic? = null
            var foundFlnSelector = false
            val setOfFlnsTypes = ParserFlnSelectorMap.getSetOfFlnsTypes()
            // There is no break, so every parser whose checkFln accepts the node adds its own fln
            // and advances flnId.
            for (flnType in setOfFlnsTypes) {
                // The !! throws if a type in the set has no parser registered.
                val flnParser = ParserFlnSelectorMap.getFlnParserByType(flnType)!!
                if (flnParser.checkFln(flnModel, flnNode)) {
                    foundFlnSelector = true
                    val layerTypes = FlnInfoLogic.getLayersOfFln(flnNode)
                    // A NULL-type match still counts as found, so the node is skipped silently
                    // instead of raising the not-supported error.
                    if (flnType == FlnType.NULL) {
                        Logger.debug("False Fln: dnnConvFlnId=$dnnConvFlnId layerTypes=$layerTypes")
                        continue
                    }
                    Logger.debug("start Parser of fln: dnnConvFlnId=" + dnnConvFlnId + " flnId=" + flnId +
                        " layerTypes=" + layerTypes)
                    convertedFlnOfDnnConv = flnParser.exec(flnModel, flnNode)
                    convertedFlnOfDnnConv.dnnConvLayerId = getLayerId(flnNode)
                    convertedFlnOfDnnConv.dnnConvFlnId = dnnConvFlnId
                    convertedFlnOfDnnConv.flnId = flnId
                    flnId++
                    logicModelPerNetwork.AddFln(convertedFlnOfDnnConv)
                    Logger.debug(convertedFlnOfDnnConv.toString())
                }
            }
            // The error code is logged before the throw, so the failure is recorded even though
            // the exception also propagates.
            if (!foundFlnSelector) {
                val notSupportedMsg =
                    "ConverterBE does not support fln: dnnConvFlnId=$dnnConvFlnId layerTypes=${FlnInfoLogic.getLayersOfFln(flnNode)}"
                Logger.error(SystemExitCode.ERROR_CODE_MODEL_NOT_SUPPORTED, notSupportedMsg)
                throw RuntimeException(notSupportedMsg);
            }
        }

        // These per-network values come from the execution model's coefficient allocation,
        // separately from the top-level L2 fields set after parsing.
        logicModelPerNetwork.l2StaticStartAddress =
            flnModel.execModel.allocationInfo.coefficientsStartAddress
        logicModelPerNetwork.l2StaticSize =
            flnModel.execModel.allocationInfo.coefficientsSize
        return logicModelPerNetwork

    }

    /**
     * get the layer id from the first layer node's text (the wildcardLayer if present, else the dnnNode)
     *
     * @return the value after "name:" with quotes and spaces removed, or "" if none is found
     */
    private fun getLayerId(flnNode: FlnNode): String {
        // Only the first layer node is read, so a node with no layer nodes throws an index
        // exception.
        val layerIdStr = if (flnNode.layerNodes[0].hasWildcardLayer()) {
            flnNode.layerNodes[0].wildcardLayer.toString()
        } else {
            flnNode.layerNodes[0].dnnNode.toString()
        }
        var layerId = ""

        // recognize only trail of name id
        if (layerIdStr.isNotEmpty()) {
            // The text is split on runs of CR/LF characters, so blank lines do not produce
            // entries.
            val strs = layerIdStr.split("[\\r\\n]+".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val nameIdentify = "name:"
            for (str in strs) {
                if (str.contains(nameIdentify)) {
                    val parts = str.split(nameIdentify.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // For a line such as name: "conv1", the text after "name:" is ' "conv1"',
                    // which becomes conv1 once quotes and spaces are removed. Only the first
                    // matching line is used.
                    layerId = parts[1].replace("\"", "").replace(" ", "")
                    break
                }
            }
        }
        return layerId
    }

}
