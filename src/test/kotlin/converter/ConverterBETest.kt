/*
 * Tests of the back-end converter MainBE. It reads a logic model folder of two networks and writes
 * the args files and images the packer merges. It also exits with codes a driver reads, and splits
 * an optimization mask into per-stage levels. Conversions run in-process, or in a child JVM where
 * the exit code matters.
 */
package converter

import MainBE
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import services.OptLevel

class ConverterBETest {
    /**
     * Tensor JSON with its shape as a comma-separated list, always 8 bits.
     */
    private fun tensor(vararg shape: Int) = """{"shape":[${shape.joinToString()}],"nBits":8}"""

    /**
     * An FLN with one input and one output, whose type is also its only layer.
     */
    private fun fln(id: Int, type: String, input: String, output: String) =
        """{"flnId":$id,"flnType":"$type","layersOfFln":["$type"],"inputs":{"input":$input},"outputs":{"output":$output},"params":{}}"""

    /**
     * A network entry keyed by its id, with its own static L2 region.
     */
    private fun network(id: Int, start: Int, size: Int, vararg flns: String) =
        """"$id":{"networkInfo":{"networkName":"net$id","networkId":"$id"},"l2StaticStartAddress":$start,"l2StaticSize":$size,
           "flns":[${flns.joinToString()}]}"""

    /** Two networks, the first with a placeholder and a conv. */
    private fun logicModel(convOutput: String = tensor(64, 64, 4)): File {
        // Network 0 takes static L2 from 4096 to 5120 and network 1 from 5120 to 5632. Only
        // network 0 has a conv, whose output shape convOutput sets.
        val dir = createTempDirectory("lm").toFile()
        File(dir, "logicModel.json").writeText("""{"hwDescName":"CARACAL","l2StaticStartAddress":4096,"l2TotalSize":8388480,"networks":{
            ${network(0, 4096, 1024, fln(0, "Placeholder", tensor(8, 8), tensor(8, 8)), fln(1, "ConvQReluQ", tensor(1000, 3), convOutput))},
            ${network(1, 5120, 512, fln(0, "Placeholder", tensor(4, 4), tensor(4, 4)))}}}""")
        return dir
    }

    private fun outDir() = File(createTempDirectory("be").toFile(), "out")

    @Test
    fun `converts a logic model into the files the packer reads`() {
        val out = outDir()
        MainBE.main(arrayOf("-f", logicModel().path, "-o", out.path))
        // As the packer merges them: the image paths are relative to their args file's folder.
        val args = HashMap<String, String>()
        for (name in listOf("dspConvOut/args_dspconv.json", "dspConvOut/args_dnnconv.json", "cfgConvOut/args_cfgconv.json",
            "cfgConvOut/args_optconv.json")) {
            val file = File(out, "temp/$name")
            // A key seen again in a later file overwrites the earlier value.
            Gson().fromJson<Map<String, String>>(file.readText(), Map::class.java).forEach { (key, value) ->
                args[key] = if (key.endsWith("Path")) File(file.parentFile, value).path else value
            }
        }
        // The four files hold 19 distinct keys in all.
        assertEquals(19, args.size, args.toString())
        assertEquals(listOf("0x05040000", "0x06000000", "0", "IMX500", "net0"),
            listOf(args["SdspALoadAddr"], args["Cfg2LoadAddr"], args["L2BaseAddr"], args["Target"], args["Network Name"]))
        // Each path key, once resolved, must name an existing file.
        assertTrue(args.filterKeys { it.endsWith("Path") }.values.all { File(it).isFile }, args.toString())
        assertTrue(File(out, "log/etdConvManagerLog/etd.log").isFile)
    }

    /** Runs MainBE in its own JVM, as its exit code is what the driver reads. */
    private fun run(vararg args: String): Pair<Int, String> {
        // target/resources-convbe comes first, so its resources win over same-named ones on the
        // test classpath.
        val classpath = "target/resources-convbe" + File.pathSeparator + System.getProperty("java.class.path")
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", classpath, "MainBE", *args)
            .redirectErrorStream(true).start()
        // The output is read to its end before waiting, so a full pipe cannot stall the child.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        // exitValue throws if the child has not ended within the 60 seconds.
        return process.exitValue() to output
    }

    @Test
    fun `exit codes`() {
        val model = logicModel().path
        val tiger = outDir()
        // The convert subcommand with long option names and target SVP8150 succeeds, and that
        // target's base address reaches the cfg args.
        assertEquals(0, run("convert", "--logic_model", model, "--output", tiger.path, "--target", "SVP8150").first)
        assertTrue("\"L2BaseAddr\":\"1073741824\"" in File(tiger, "temp/cfgConvOut/args_cfgconv.json").readText())
        // Target IMX501 exits with 1.
        assertEquals(1, run("-f", model, "-o", outDir().path, "--target", "IMX501").first)
        val missing = run("-f", File(model, "none").path, "-o", outDir().path)
        assertEquals(1 to true, missing.first to ("Logic Model Directory is not exist" in missing.second))
        val full = run("-f", logicModel(tensor(4100, 4096)).path, "-o", outDir().path)
        // A conv output of 4100 x 4096 one-byte elements, 16,793,600 bytes, is more than the
        // 8,388,480-byte L2, and the run ends with code 5.
        assertEquals(5 to true, full.first to ("ERROR [convbe] ICFGMCBE: Message: graph memory utilization - 100%" in full.second), full.second)
    }

    @Test
    fun `the mask splits into the three stages' levels`() {
        // 2147483651 is 0x80000003. The bits from 16 up, 0x8000, go to OptConv, bits 8 to 15 to
        // CfgConv, and the low 8 bits to DspConv.
        val automatic = OptLevel("2147483651")
        assertEquals(listOf(0x8000, 0, 3), listOf(automatic.optLevelOptConv, automatic.optLevelCfgConv, automatic.optLevelDspConv))
        // The driver's aggressive-memory retry: CfgConv 1, DspConv 0.
        val retry = OptLevel("0x80000100")
        assertEquals(listOf(0x8000, 1, 0), listOf(retry.optLevelOptConv, retry.optLevelCfgConv, retry.optLevelDspConv))
        // optLevelFull is the whole mask as a number: 0x80000100 = 2147483904.
        assertEquals(2147483904L, retry.optLevelFull)
        // New text moves the levels and the number with it.
        retry.optLevelStr = "0x10203"
        assertEquals(listOf(1, 2, 3) to "0x10203", listOf(retry.optLevelOptConv, retry.optLevelCfgConv, retry.optLevelDspConv) to retry.optLevelHex)
        // The report puts in the OptConv level the optimiser used.
        automatic.optLevelOptConv = 0
        // With OptConv at 0, only the DspConv level 3 remains, in both the hex and the decimal
        // text.
        assertEquals("0x3" to "3", automatic.optLevelHex to automatic.optLevelStr)
    }
}
