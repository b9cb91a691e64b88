/*
 * Tests the tiling advisor on tiling-data JSON that the helpers build: fln gives one fused layer
 * and net gives one network with its memory figures and schedule. Some tests run the whole
 * TilingAdvisor command line and read the file it writes. Others go through parseJson and then
 * call tile directly. They check the memory counted per layer, the chosen tile range and axis, the
 * written parameters and the failure code when nothing can be tiled.
 */
package ta

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import sdsplogger.SdspFailException

class TilingAdvisorTest {
    /**
     * One schedule entry with a single one-dimensional output of `size`, all of it dynamic (static
     * size 0). Each input is written as "layer: outputIndex". Inside-layer ids default to the
     * layer's own id.
     */
    private fun fln(id: String, inputs: List<String>, size: Int, tileable: Boolean = true, inside: List<String> = listOf(id)) =
        """{"id":"$id","inputs":[${inputs.joinToString { "\"$it\"" }}],"outputShapes":[[$size]],"outputDynamicSizes":[$size],
           "outputStaticSizes":[0],"isTileable":$tileable,"insideLayerIds":[${inside.joinToString { "\"$it\"" }}],"kind":"Conv"}"""

    /**
     * Embeds the given fln entries, comma-joined, as the schedule; memory is the net's dynamic
     * memory size and used is how much of it the net needs.
     */
    private fun net(name: String, ordinal: Int, memory: Int, used: Int, convention: String, vararg flns: String) =
        """{"name":"$name","ordinal":$ordinal,"dynamicMemorySize":$memory,"dynamicMemoryUsed":$used,
           "netConvention":"$convention","schedule":[${flns.joinToString()}]}"""

    /**
     * in -> c1 -> c2 -> c3 -> out. The ends are not tileable, c1 stands for two inner layers, and
     * c2's output of 1200 is the largest.
     */
    private val chain = arrayOf(
        fln("in", emptyList(), 100, tileable = false),
        fln("c1", listOf("in: 0"), 400, inside = listOf("c1_conv", "c1_relu")),
        fln("c2", listOf("c1: 0"), 1200),
        fln("c3", listOf("c2: 0"), 400),
        fln("out", listOf("c3: 0"), 400, tileable = false),
    )

    /**
     * Writes the nets under networksTilingData to a temp file and reads them back with parseJson,
     * so a test can inspect ParsedNet without the command line.
     */
    private fun parse(vararg nets: String): List<ParsedNet> {
        val file = File.createTempFile("TilingData", ".json").apply { deleteOnExit() }
        file.writeText("""{"networksTilingData":[${nets.joinToString()}]}""")
        return parseJson(file)
    }

    init {
        // Sets up the logger, level off, before any test calls into the advisor.
        Logger.init("test", false, Level.OFF, "Tiling-Advisor", ProgressDuration.SHORT, true)
    }

    @Test
    fun `tiles only the net that is over its memory and writes its parameters`() {
        val dir = createTempDirectory().toFile()
        val input = File(dir, "TilingData.json")
        // Both nets share the chain and differ only in use and convention. small needs 500 of its
        // 1000 bytes; big needs 3000 of 1000.
        input.writeText("""{"networksTilingData":[${net("small", 0, 1000, 500, "HWC", *chain)},
            ${net("big", 1, 1000, 3000, "CHW", *chain)}]}""")
        val output = File(dir, "out.json")
        // --vis asks for the per-net visualisation files checked below.
        TilingAdvisor().parse(listOf("-t", input.path, "-o", output.path, "--vis", "--logger-level", "OFF"))

        val params = Json.parseToJsonElement(output.readText()).jsonObject["networksTilingParams"]!!.jsonArray
        // Only the net that is over its memory gets parameters.
        assertEquals(1, params.size)
        // Every value is compared as its text, so numbers are expected as strings such as "1".
        val big = params[0].jsonObject.mapValues { it.value.jsonPrimitive.content }
        // The CHW net is expected to tile along axis 1, while the HWC net in the range test below
        // expects axis 0.
        assertEquals(mapOf("name" to "big", "ordinal" to "1", "tilestart" to "c2", "tileend" to "c3",
            "tileaxis" to "1", "tilecount" to "3"), big)
        // A visualisation file is written for each net, the untiled one included.
        assertTrue(File(dir, "small_TilingVis.json").exists() && File(dir, "big_TilingVis.json").exists())
    }

    @Test
    fun `memory per layer counts inputs, outputs and the tensors that pass by`() {
        // in -> a -> c, in -> b -> c: while b runs, the output of a waits for c.
        val net = parse(net("n", 0, 1000, 0, "HWC",
            fln("in", emptyList(), 10), fln("a", listOf("in: 0"), 20), fln("b", listOf("in: 0"), 30),
            fln("c", listOf("a: 0", "b: 0"), 40))).single().net
        // Expected usage is (inputs, outputs, tensors passing by). Trace: in is (0, 10, 0); a
        // reads 10 and makes 20; b reads 10 and makes 30, while a's 20 waits for c; c reads
        // 20+30=50 and makes 40.
        val usage = net.flnSchedule.associate { it.name to net.memoryNeeded[it] }
        assertEquals(MemoryUsage(0, 10, 0), usage["in"])
        assertEquals(MemoryUsage(10, 20, 0), usage["a"])
        assertEquals(MemoryUsage(10, 30, 20), usage["b"])
        assertEquals(MemoryUsage(50, 40, 0), usage["c"])
    }

    @Test
    fun `start moves up to a tileable ancestor whose inputs fit twice`() {
        // c2 overflows but is not tileable, so the range grows back to c1.
        val net = parse(net("n", 0, 1000, 3000, "HWC",
            fln("in", emptyList(), 100, tileable = false), fln("c1", listOf("in: 0"), 400),
            fln("c2", listOf("c1: 0"), 1200, tileable = false), fln("c3", listOf("c2: 0"), 100))).single()
        // Calls tile with the whole schedule, the net's dynamic memory size and its convention.
        val params = tile(net.net, net.net.flnSchedule, net.dynamicMemorySize, net.netConvention)
        // c2's 1200 exceeds the 1000 bytes, but c2 is not tileable. The start therefore moves back
        // to c1, whose input of 100 fits twice (200 of 1000).
        assertEquals("c1" to "c3", params.tilestart to params.tileend)
        assertEquals(0, params.tileaxis)
    }

    @Test
    fun `a net with no tileable range fails with TANSF`() {
        // A single untileable layer of 1000 bytes in 100 bytes of memory leaves no range to tile.
        val net = parse(net("bad", 0, 100, 3000, "HWC", fln("in", emptyList(), 1000, tileable = false))).single()
        val e = assertFailsWith<SdspFailException> { tile(net.net, net.net.flnSchedule, net.dynamicMemorySize, net.netConvention) }
        // The failure carries code TANSF with return value 1.
        assertEquals("TANSF", e.errorCode.code)
        assertEquals(1, e.errorCode.returnValue)
    }
}
