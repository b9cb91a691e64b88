// Stand-in for the outside DSP logic-model library: the logic model, its networks of flns, and its
// JSON file <dir>/logicModel.json, which the back end (network.parser.EtdModelGeneration) reads.
package dsp.logic

import com.google.gson.GsonBuilder
import dsp.common.chip.HwDescName
import java.io.File

class LogicModel {
    /** Also the chip of the whole run ([hwDescNameGlobal]), which the parsers read. */
    var hwDescName = HwDescName.CARACAL
        set(value) {
            field = value
            hwDescNameGlobal = value
        }
    var l2StaticStartAddress = 0
    var l2TotalSize = 0
    private val networks = LinkedHashMap<String, LogicModelPerNetwork>()

    fun addLogicModel(netId: Int, m: LogicModelPerNetwork) {
        networks[netId.toString()] = m
    }

    fun toJson(fileName: String, dirPath: String) =
        File(dirPath, fileName).writeText(GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(this))

    companion object {
        var hwDescNameGlobal = HwDescName.CARACAL

        @JvmStatic
        fun getLogicModelFileName() = "logicModel.json"
    }
}

class LogicModelPerNetwork(val networkInfo: NetworkInfo) {
    var l2StaticStartAddress = 0
    var l2StaticSize = 0
    private val flns = ArrayList<FlnInfoLogic>()

    fun AddFln(f: FlnInfoLogic) {
        flns += f
    }
}
