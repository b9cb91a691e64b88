// Stand-in for the outside DSP code generator (the back end's ETD stage): reads the logic model
// (<dir>/logicModel.json, as the parser writes it), sizes each fln from its input and output tensors,
// carries its consts through, and writes etdModel.json, flnsDebugInfo.json, the SDSP images (core A:
// even networks, core C: odd), args_dspconv.json, args_dnnconv.json and log/etd.log.
package network.parser

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import converter.ConverterBE
import dsp.etdmodel.general.EtdConst
import dsp.etdmodel.general.EtdFln
import dsp.etdmodel.general.EtdModel
import dsp.etdmodel.general.EtdNetwork
import dsp.logic.LogicModel
import dsp.logic.NetworkInfo
import java.io.File

class EtdModelGeneration(
    private val logicModelDirPath: String, private val outDir: String, debugMode: Boolean, testMode: Boolean,
    logLevel: String, optLevelDsp: Int,
) {
    private var etdModel: EtdModel? = null

    fun getEtdModel() = etdModel

    /** Errors come wrapped, so the driver reports the cause's message. */
    fun exec() {
        try {
            generate()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun generate() {
        val gson = Gson()
        val root = JsonParser.parseString(File(logicModelDirPath, LogicModel.getLogicModelFileName()).readText()).asJsonObject
        val networks = root.getAsJsonObject("networks").entrySet().map { (_, element) ->
            val net = element.asJsonObject
            EtdNetwork(gson.fromJson(net["networkInfo"], NetworkInfo::class.java), net["l2StaticStartAddress"].asInt,
                net["l2StaticSize"].asInt, net.getAsJsonArray("flns").map { it.asJsonObject }.map { fln ->
                    EtdFln(fln["flnId"].asInt, fln["flnType"].asString,
                        fln.getAsJsonArray("layersOfFln")?.map { it.asString } ?: emptyList(), tensorBytes(fln),
                        fln.getAsJsonObject("consts")?.entrySet()?.map { (_, c) ->
                            EtdConst(c.asJsonObject.getAsJsonObject("desc")["staticMemAddr"].asInt, c.asJsonObject.getAsJsonArray("data").map { it.asDouble })
                        } ?: emptyList())
                })
        }
        if (networks.isEmpty()) throw IllegalArgumentException("the logic model has no network")
        val model = EtdModel(root["hwDescName"].asString, root["l2StaticStartAddress"].asInt, networks)

        File(outDir, "log").mkdirs()
        File(outDir, "etdModel.json").writeText(gson.toJson(model))
        File(outDir, "flnsDebugInfo.json").writeText(gson.toJson(networks.associate { net ->
            net.networkInfo.networkId to net.flns.associate { it.flnId.toString() to it.layersOfFln }
        }))
        val lines = networks.map { net ->
            net.flns.joinToString("") { "net ${net.networkInfo.networkId} fln ${it.flnId} ${it.flnType} ${it.tensorBytes}\n" }
        }
        File(outDir, "sdspA.bin").writeText(lines.filterIndexed { i, _ -> i % 2 == 0 }.joinToString(""))
        File(outDir, "sdspC.bin").writeText(lines.filterIndexed { i, _ -> i % 2 == 1 }.joinToString(""))
        File(outDir, "log/etd.log").writeText(lines.joinToString(""))
        ConverterBE.toJson(File(outDir, "args_dspconv.json").path, mapOf("sdpsAPath" to "sdspA.bin", "sdpsCPath" to "sdspC.bin"))
        ConverterBE.writeDnnConvArgsFile(logicModelDirPath, networks.first().networkInfo, outDir)
        etdModel = model
    }

    /** Bytes of the fln's input and output tensors: the product of the shape times nBits / 8. */
    private fun tensorBytes(fln: JsonObject) = listOf("inputs", "outputs").sumOf { key ->
        fln.getAsJsonObject(key)?.entrySet()?.sumOf { (_, desc) ->
            val tensor = desc.asJsonObject
            (tensor.getAsJsonArray("shape").fold(1L) { n, dim -> n * dim.asLong } * tensor["nBits"].asInt + 7) / 8
        } ?: 0L
    }
}
