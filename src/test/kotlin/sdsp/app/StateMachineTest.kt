/*
 * Tests StateMachine, which runs the sub-programs in order. The companion's init writes the
 * launcher scripts once into a shared env folder. Each launcher appends its name and arguments to
 * calls, then runs a body that reads options through the opt helper. A ta-fails file switches the
 * tiling advisor to failure, and setUp deletes both files and resets the logger before each test.
 * Tests check the sequence of calls, the options passed between phases and the files left in the
 * output folder.
 */
package sdsp.app

import java.io.File
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.logging.log4j.Level
import sdsp.app.component.Std
import sdsp.app.component.runShellCommand
import sdsp.app.logging.FailureInSubRunningException
import sdsp.app.logging.FailureInSubRunningHideErrorException
import sdsp.app.logging.Logger
import sdsp.app.utils.ContextManager
import sdsp.app.utils.WorkingDirectoryManager
import sdsp.app.utils.copyUnimodel

/**
 * The phases with launchers that are shell scripts: convfe first reports ISM, convbe first reports
 * ICFGMCBE; each records its command line in `calls`.
 */
class StateMachineTest {
    companion object {
        private val env = createTempDirectory("env").toFile()
        /**
         * Prints the value after each occurrence of the flag among the remaining arguments, so opt
         * -o "$@" prints the -o value.
         */
        private val opt = """opt() { f=${'$'}1; shift; while [ ${'$'}# -gt 0 ]; do [ "${'$'}1" = "${'$'}f" ] && echo "${'$'}2"; shift; done; }"""

        private fun launcher(name: String, body: String) = File(env, name).apply {
            // Each script finds its own folder, so calls and ta-fails sit next to the launchers.
            writeText("#!/bin/sh\nd=\$(dirname \"\$0\"); echo \"$name \$*\" >> \"\$d/calls\"\n$opt\n$body\n")
            setExecutable(true)
        }

        init {
            // convfe fails with an ISM error unless an earlier logged command line contains
            // afterTA. Otherwise it creates serialization/flnModel.pb and dnnParams.xml under a
            // folder named after its -o.
            launcher("convfe", """o=${'$'}(opt -o "${'$'}@"); n=${'$'}(basename "${'$'}o")
                grep -q afterTA "${'$'}d/calls" || { echo "ERROR [fe] ISM: does not fit"; exit 1; }
                mkdir -p "${'$'}o/${'$'}n/serialization"; touch "${'$'}o/${'$'}n/serialization/flnModel.pb" "${'$'}o/${'$'}n/dnnParams.xml"""")
            // Fails with exit code 3 while ta-fails exists. Otherwise it writes one tiling entry
            // for network net to its -o path.
            launcher("tiling-advisor", """[ -f "${'$'}d/ta-fails" ] && { echo "ERROR [ta] TAF: no tiling"; exit 3; }
                echo '{"networksTilingParams":[{"name":"net","ordinal":0,"tilestart":"conv","tileend":"out","tileaxis":1,"tilecount":3}]}' > "${'$'}(opt -o "${'$'}@")"""")
            launcher("converter-fm2lm", """mkdir -p "${'$'}(opt --output-path "${'$'}@")"""")
            // convbe succeeds only when its arguments contain 2147483904, creating
            // temp/dspConvOut. Any other call fails with ICFGMCBE.
            launcher("convbe", """o=${'$'}(opt -o "${'$'}@"); mkdir -p "${'$'}o"
                case "${'$'}*" in *2147483904*) mkdir -p "${'$'}o/temp/dspConvOut";;
                *) echo "ERROR [be] ICFGMCBE: too many configurations"; exit 5;; esac""")
            launcher("converter-packer", """touch "${'$'}(opt --output-path "${'$'}@")/packerOut.zip"""")
            // The env folder and the executable names are set once for the whole class; the names
            // match the launcher files above.
            WorkingDirectoryManager.envDir = env.path
            assertEquals(env.path, WorkingDirectoryManager.envDir)
            ContextManager.context = "test"
            ConvMain.convfeExec = "convfe"
            ConvMain.tilingAdvisorExec = "tiling-advisor"
            ConvMain.converterFm2LmExec = "converter-fm2lm"
            ConvMain.convbeExec = "convbe"
            ConvMain.packerExec = "converter-packer"
        }
    }

    /**
     * Each test instance gets its own output path in a fresh temp folder; out is created only by
     * run.
     */
    private val out = File(createTempDirectory("run").toFile(), "out")
    private val calls = File(env, "calls")

    @BeforeTest
    fun setUp() {
        // Clearing the call log and the failure switch means each test sees only its own calls.
        calls.delete()
        File(env, "ta-fails").delete()
        Logger.init("test", false, Level.INFO, false, profilerOn = false)
        Logger.set(sdspconvStr)
    }

    /**
     * Writes an empty one-graph model beside out, builds the cfg and only then creates out. The
     * second run of the failing test passes --overwrite-output because out exists by then.
     */
    private fun run(vararg args: String) {
        val model = File(out.parentFile, "net.um.pb").apply {
            writeText("""{"graphs":[{"name":"net","id":"0","ordinal":0,"layers":[],"edges":[]}]}""")
        }
        val cfg = ConfigOnlyConvMain().apply { parse(listOf("-n", model.path, "-o", out.path, *args)) }.buildCfg()
        out.mkdirs()
        StateMachine.run(cfg)
    }

    /**
     * Only the program names from calls, in call order.
     */
    private fun called() = calls.readLines().map { it.substringBefore(' ') }

    @Test
    fun `convfe runs again after the tiling advisor and convbe with aggressive memory`() {
        run("--target", "IMX500")
        // convfe fails with ISM, the tiling advisor runs, and convfe runs again and passes. convbe
        // fails on its first call and succeeds on the second.
        assertEquals(listOf("convfe", "tiling-advisor", "convfe", "converter-fm2lm", "convbe", "convbe", "converter-packer"), called())
        val afterTiling = calls.readLines()[2]
        // The tiling advisor's JSON reaches the second convfe as --tilestart and --tileaxis
        // options, and the target is passed along.
        assertTrue("--tilestart conv" in afterTiling && "--tileaxis 1" in afterTiling && "--target IMX500" in afterTiling, afterTiling)
        assertTrue("-graph_mem_opt 2147483904" in calls.readLines()[5])
        assertTrue(File(out, "packerOut.zip").exists() && File(out, "dnnParams.xml").exists())
        // The tempConvFe folder does not remain after a successful run.
        assertFalse(File(out, "tempConvFe").exists())
    }

    @Test
    fun `a sub-program's output is read whole however much it writes before closing its error stream, and a model copy keeps its const file apart`() {
        var std: Std? = null
        // The command writes 200000 bytes to stdout before anything goes to stderr. The join waits
        // at most 20 seconds; if it times out, std may still be null and the assertion fails.
        thread(isDaemon = true) { std = "head -c 200000 /dev/zero | tr '\\0' x; echo e >&2".runShellCommand(env) }.join(20000)
        assertEquals(200000 to "e", std?.let { it.out.length to it.err })

        File(env, "m.um.c0").writeText("consts")
        // The .um.c0 file beside the model is copied to the target name with .um.c0 appended.
        File(env, "m.um.pb").apply { writeText("model") }.copyUnimodel(File(env, "copy"))
        assertEquals(listOf("model", "consts"), listOf("copy", "copy.um.c0").map { File(env, it).readText() })
    }

    @Test
    fun `a failing tiling advisor reports the memory error, and without auto tiling it is a plain failure`() {
        File(env, "ta-fails").createNewFile()
        // With auto tiling on, the advisor's failure is raised as the hidden-error exception
        // carrying convfe's ISM code.
        val hidden = assertFailsWith<FailureInSubRunningHideErrorException> { run() }
        assertEquals("ISM", hidden.errorMessage.code)
        assertEquals(listOf("convfe", "tiling-advisor"), called())
        assertFalse(File(out, "tempConvFe").exists())

        calls.delete()
        val plain = assertFailsWith<FailureInSubRunningException> { run("--no-auto-tiling", "--overwrite-output") }
        // Without auto tiling, the first convfe failure ends the run at once with the FEFSUC code.
        assertEquals("FEFSUC", plain.errorMessage.code)
        assertEquals(listOf("convfe"), called())
    }
}
