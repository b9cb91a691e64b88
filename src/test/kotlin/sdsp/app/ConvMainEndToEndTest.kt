/*
 * Runs the whole conversion end to end. It writes an environment folder with one shell launcher
 * per sub-program, each starting java on the test's classpath with its own main class, and points
 * WorkingDirectoryManager at that folder. It then checks the combined --version text. Last, it
 * converts a one-conv JSON model and checks the files in the output folder and inside the packed
 * zip.
 */
package sdsp.app

import com.github.ajalt.clikt.core.PrintMessage
import java.io.File
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import sdsp.app.utils.WorkingDirectoryManager

/**
 * The whole toolchain through ConvMain, each sub-program started by a launcher of an environment
 * folder, from the test's own classes (the jar is built after the tests).
 */
class ConvMainEndToEndTest {
    private val dir = createTempDirectory("e2e").toFile()

    private fun environment(): File {
        val env = File(dir, "env").apply { mkdirs() }
        // The launchers use the same java binary that runs the tests.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val target = File("target").absolutePath
        val mains = mapOf("convfe" to "executable.ConvFeMainKt", "converter-fm2lm" to "unnamed.MainKt",
            "convbe" to "MainBE", "converter-packer" to "MainPacker", "tiling-advisor" to "MainKt")
        // convbe and converter-fm2lm get a resource folder ahead of the classpath; the trailing
        // colon joins it to the classpath that follows.
        val resources = mapOf("convbe" to "$target/resources-convbe:", "converter-fm2lm" to "$target/resources-parser:")
        mains.forEach { (name, main) ->
            val classpath = resources.getOrDefault(name, "") + System.getProperty("java.class.path")
            // Each launcher passes all its arguments on with "$@" and is made executable.
            File(env, name).apply { writeText("#!/bin/sh\nexec \"$java\" -cp \"$classpath\" $main \"\$@\"\n"); setExecutable(true) }
        }
        // Lists each sub-program as name=name, one per line.
        File(env, "exec.properties").writeText(mains.keys.joinToString("\n") { "$it=$it" })
        // One version file gives every sub-program 1.0.0.
        File(env, "version.properties").writeText("1.0.0")
        return env
    }

    @Test
    fun `converts a small conv net into a package, and gives every sub-program's version`() {
        WorkingDirectoryManager.envDir = environment().path
        // The first read fixes the folder, so ConvMain keeps it.
        WorkingDirectoryManager.envDir
        // --version ends in a PrintMessage. Its first line is dropped, and each remaining line is
        // one sub-program with its version, in the order of mains.
        val version = assertFailsWith<PrintMessage> { ConvMain().parse(listOf("--version")) }.message!!.lines()
        assertEquals(listOf("convfe", "converter-fm2lm", "convbe", "converter-packer", "tiling-advisor").map { "$it: 1.0.0" }, version.drop(1))
        val model = File(dir, "net.um.pb").apply {
            // An 8x8x3 input, a 1x1 conv to 2 channels with float weights and bias, a relu, and
            // the output.
            writeText("""{"graphs": [{"name": "net", "id": "0", "ordinal": 0, "layers": [
                {"op": "Placeholder", "name": "in", "dataFormat": "HWC", "ordinal": 0, "dtype": "INT8", "outShapes": [[8, 8, 3]],
                 "outDtypes": [{"@type": "QtypePerTensor", "nBits": 8, "minMax": {"min": -1, "max": 1}}]},
                {"op": "Const", "name": "w", "floatData": [0.5, -0.5, 1, 0, 0.25, 0.75], "dtype": {"@type": "Dfloat"}, "outShapes": [[1, 1, 3, 2]]},
                {"op": "Const", "name": "b", "floatData": [0.1, -0.1], "dtype": {"@type": "Dfloat"}, "outShapes": [[2]]},
                {"op": "Conv2D", "name": "conv", "kH": 1, "kW": 1, "group": 1, "sH": 1, "sW": 1, "pHBefore": 0, "pHAfter": 0,
                 "pWBefore": 0, "pWAfter": 0, "rate0": 1, "rate1": 1, "dataFormat": "HWC", "weightsLayout": ["H", "W", "CI", "CO"],
                 "outShapes": [[8, 8, 2]], "outDtypes": [{"@type": "QtypePerTensor", "nBits": 8, "minMax": {"min": -4, "max": 4}}]},
                {"op": "Relu", "name": "relu", "clippingValue": 6, "outShapes": [[8, 8, 2]],
                 "outDtypes": [{"@type": "QtypePerTensor", "nBits": 8, "minMax": {"min": 0, "max": 4}}]},
                {"op": "Output", "name": "out", "ordinal": 0}],
              "edges": [["in", 0, "conv", 0], ["w", 0, "conv", 1], ["b", 0, "conv", 2], ["conv", 0, "relu", 0], ["relu", 0, "out", 0]]}]}""")
        }
        val out = File(dir, "out")
        ConvMain().parse(listOf("-n", model.path, "-o", out.path))

        // The output folder holds exactly these three files.
        assertEquals(setOf("dnnParams.xml", "net_MemoryReport.json", "packerOut.zip"), out.list()!!.toSet())
        val packed = ZipFile(File(out, "packerOut.zip")).use { zip -> zip.entries().toList().map { it.name }.toSet() }
        assertTrue(packed.containsAll(listOf("manifest.json", "verTable.txt", "dnnParams.xml")), "$packed")
    }
}
