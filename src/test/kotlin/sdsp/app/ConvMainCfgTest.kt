/*
 * Tests how a ConvMainCfg is built from a cfg json file and command-line options. The cfg file is
 * written empty, and its json text comes from the lambda given to ConfigOnlyConvMain. The command
 * line is parsed first, then buildCfg gives the cfg. A temporary folder holds two tiny model files
 * that the network entries point at by absolute path.
 */
package sdsp.app

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.logging.log4j.Level
import sdsp.app.logging.DFISMessage
import sdsp.app.logging.InvalidJsonFileException
import sdsp.app.logging.NullParameterException
import sdsp.app.logging.OutputDirectoryExistsException

class ConvMainCfgTest {
    private val dir = createTempDirectory("cfg").toFile().apply {
        File(this, "a.um.pb").writeText("{}")
        File(this, "b.um.pb").writeText("{}")
    }
    /**
     * One networks entry for a model file of the temp folder, with its ordinal.
     */
    private fun net(name: String, ordinal: Int) = """{"path":"$dir/$name.um.pb","ordinal":$ordinal}"""

    /** The cfg that sdspconv would convert, from the json text of multi.cfg.json and the command line. */
    private fun cfg(json: String, vararg args: String): ConvMainCfg {
        val file = File(dir, "multi.cfg.json").apply { writeText("") }
        return ConfigOnlyConvMain { json }.apply { parse(listOf("-c", file.path) + args) }.buildCfg()
    }

    @Test
    fun `the command line wins over the cfg json and the defaults fill the rest`() {
        val c = cfg("""{"networks":[${net("a", 0)}],"output":"o","mem-size":5,"auto-tiling":false,"logger-level":"debug"}""",
            "--mem-size", "7", "--null-auto-tiling", "--target", "CXD5623GG")
        // The json's mem-size 5 loses to --mem-size 7.
        assertEquals(7, c.memSize)
        assertEquals(false, c.autoTiling)
        assertEquals(Level.DEBUG, c.loggerLevel)
        // The target option maps to its Target value. Reserved memory is not set anywhere, so it
        // comes from that target's reservedMemSize.
        assertEquals(Target.LYNX, c.target)
        assertEquals(Target.LYNX.reservedMemSize, c.reservedMem)
        // The relative output "o" is resolved against the working directory.
        assertEquals(File("o").absolutePath, c.output())
        assertEquals(MemoryOptimizer.NORMAL, c.networks().single().memoryOptimizer)
    }

    @Test
    fun `several networks are named after the cfg file, also in the retries' copies`() {
        val c = cfg("""{"networks":[${net("a", 0)},${net("b", 1)}],"output":"o"}""")
        // With two networks, the conversion is named after the cfg file's base name, and a copy
        // with another memory optimisation string keeps that name.
        assertEquals("multi", c.generateConversionName())
        assertEquals("multi", c.copy(graphMemoryOptimizationStr = "0x80000100").generateConversionName())
    }

    @Test
    fun `a deprecated logger format is reported`() {
        val c = cfg("""{"networks":[${net("a", 0)}],"output":"o","logger-format":"text-progress-bar"}""")
        assertTrue(c.messagesForLogger.any { it is DFISMessage })
    }

    @Test
    fun `invalid configurations and an existing output folder are refused`() {
        // An unknown key, two networks with the same ordinal, and both persistency flags on one
        // network are each refused as invalid json.
        assertFailsWith<InvalidJsonFileException> { cfg("""{"networks":[${net("a", 0)}],"output":"o","bogus":1}""") }
        assertFailsWith<InvalidJsonFileException> { cfg("""{"networks":[${net("a", 0)},${net("b", 0)}],"output":"o"}""") }
        assertFailsWith<InvalidJsonFileException> {
            cfg("""{"networks":[{"path":"$dir/a.um.pb","ordinal":0,"input-persistency":true,"no-input-persistency":true}],"output":"o"}""")
        }
        // A missing output is a null parameter.
        assertFailsWith<NullParameterException> { cfg("""{"networks":[${net("a", 0)}]}""") }
        // The temp folder itself already exists, so using it as output is refused while parsing.
        assertFailsWith<OutputDirectoryExistsException> { ConvMain().parse(listOf("-n", "$dir/a.um.pb", "-o", dir.path)) }
    }
}
