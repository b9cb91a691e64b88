/*
 * Writes args JSON files, binaries and a dnnParams XML into a temp folder and runs PackerCommand
 * end to end. It checks the exit code, the order of entries in packerOut.zip and the fields of the
 * generated manifest. The other tests exercise the pieces on their own: the empty-argument check
 * of convert, the fixed-width VersionTable file, manifest writing from Images, and Calc.fullfile's
 * path joining. The two writer tests also check the UncheckedIOException raised when the target
 * folder is missing.
 */
package packer

import java.io.File
import java.io.UncheckedIOException
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PackerTest {
    private val dir = createTempDirectory().toFile()

    /**
     * Creates any missing parent folders, writes the text and returns the File, so calls can be
     * chained or assigned.
     */
    private fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Gives the lower-case hex MD5 of the file's bytes, the form the manifest is compared against.
     */
    private fun md5(f: File) = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(f.readBytes()))

    /**
     * Walks nested objects by every key but the last, then returns the string content of the last
     * key. A missing key throws NullPointerException through !!.
     */
    private fun JsonObject.text(vararg keys: String) =
        keys.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[keys.last()]!!.jsonPrimitive.content

    @Test
    fun `packs the images named by the four args files into packerOut zip`() {
        val sdspA = file("dsp/a.bin", "sdsp A code")
        file("dsp/c.bin", "C"); file("dsp/l2.bin", "coefficients"); file("cfg/b1.bin", "1"); file("cfg/b2.bin", "22")
        // totalSize and coefficientsSize are used to place the coefficients at the end of L2 (see
        // the loadAddr check below).
        val xml = file("dnn/dnnParams.xml", """<dnnParams><networks><network/></networks>
            <l2memory totalSize="1048576" coefficientsSize="4096"/></dnnParams>""")
        val xsd = file("dnn/dnnParams.xsd", "<schema/>")
        // Image paths are given relative to the args file's folder. Load addresses appear both as
        // hex strings and, for L2BaseAddr, as a decimal one.
        val dsp = file("dsp/args_dspconv.json", """{"sdpsAPath":"a.bin","sdpsCPath":"c.bin","L2StaticMemPath":"l2.bin",
            "SdspALoadAddr":"0x05040000","SdspCLoadAddr":"0x05080000","L2BaseAddr":"83886080","VerTableAddr":"0x0000E000"}""")
        val cfg = file("cfg/args_cfgconv.json", """{"Cfg1Path":"b1.bin","Cfg2Path":"b2.bin","Cfg1LoadAddr":"0x1","Cfg2LoadAddr":"0x2"}""")
        val dnn = file("dnn/args_dnnconv.json", """{"dnnParams":"$xml","dnnParamsSchema":"$xsd","Converter version":"1",
            "Release version":"1","Description":"d","Network ID":"7","Network Name":"net","Target":"t"}""")
        val opt = file("cfg/args_optconv.json", """{"Network Name":"final"}""")
        val out = File(dir, "out")

        val code = PackerCommand("test", "0.0.0").callMain(listOf("-op", out.path, "-cv", "1.2.3", "-ardnnc", dnn.path,
            "-ardspc", dsp.path, "-arcfgc", cfg.path, "-aroptc", opt.path, "--logger-level", "OFF"))

        assertEquals(0, code)
        val names = ZipFile(File(out, "packerOut.zip")).use { zip -> zip.entries().toList().map { it.name } }
        // The entry order is part of the contract: the DSP and cfg images come first, then the
        // schema and XML, l2.bin, and finally the version table and manifest.
        assertEquals(listOf("a.bin", "c.bin", "b1.bin", "b2.bin", "dnnParams.xsd", "dnnParams.xml", "l2.bin",
            "verTable.txt", "manifest.json"), names)
        // The manifest is also left under out/temp, so it can be read without unzipping.
        val manifest = Json.parseToJsonElement(File(out, "temp/manifest.json").readText()).jsonObject
        assertEquals(md5(sdspA), manifest.text("SdspA", "md5"))
        assertEquals(sdspA.length().toString(), manifest.text("SdspA", "size"))
        // 83886080 + 1048576 - 4096 = 84930560, that is 0x50ff000: the coefficients block ends at
        // the end of L2.
        assertEquals("0x" + (83886080L + 1048576 - 4096).toString(16), manifest.text("coef", "loadAddr"))
        // The name from the optconv args file replaces the "net" given in the dnnconv args.
        assertEquals("final", manifest.text("Network Name"))
        assertEquals("1.2.3", manifest.text("Versions", "version"))
    }

    @Test
    fun `an empty argument fails the conversion`() {
        // An empty first argument makes convert throw with exactly this message.
        val e = assertFailsWith<Exception> { PackerCommand("test", "0.0.0").convert("", "a", "b", "c", "out", "1") }
        assertEquals("Missing arguments", e.message)
    }

    @Test
    fun `version table holds fixed-width records and the end marker`() {
        val table = File(dir, "verTable.txt")
        VersionTable().apply { addVersion("SdspA", "0123456789abcdef0123456789abcdef", "1.2.3") }.createVerTable(table.path)
        // A record is the name padded to 25 characters, the 32-character checksum, then the
        // version padded to 25. "XXX" closes the table.
        assertEquals("SdspA".padEnd(25) + "0123456789abcdef0123456789abcdef" + "1.2.3".padEnd(25) + "XXX", table.readText())
        // The parent folder "none" does not exist, so writing fails with UncheckedIOException.
        assertFailsWith<UncheckedIOException> { VersionTable().createVerTable(File(dir, "none/verTable.txt").path) }
    }

    @Test
    fun `manifest lists known images by file name and measures unsized ones`() {
        val image = file("img/x.bin", "12345")
        // SdspC is registered without a size and given a path afterwards. Manifest is added with
        // its path, a version and "NA".
        val images = Images().apply {
            addImage("SdspC")
            setPath("SdspC", image.path)
            addImage("Manifest", image.path, "v", "NA")
        }
        val path = File(dir, "manifest.json").path
        JsonUtils.createJsonManifest(path, "1", "d", "t", "id", "n", images.images)
        val manifest = Json.parseToJsonElement(File(path).readText()).jsonObject
        assertEquals("x.bin", manifest.text("SdspC", "fileName"))
        // No size was set, so it is measured from the 5-byte file.
        assertEquals("5", manifest.text("SdspC", "size"))
        // The manifest does not list an entry for itself.
        assertEquals(null, manifest["Manifest"])
        assertFailsWith<UncheckedIOException> { JsonUtils.createJsonManifest(File(dir, "none/manifest.json").path, "1", "d", "t", "id", "n", images.images) }
    }

    @Test
    fun `relative paths are joined to the args folder with one separator`() {
        // Joining keeps exactly one separator whether the folder ends with one or the relative
        // part starts with one. A bare name like "sub" comes back with a trailing separator.
        assertEquals("/d/a.bin", Calc.fullfile("/d", "a.bin"))
        assertEquals("/d/a.bin", Calc.fullfile("/d/", "a.bin"))
        assertEquals("/d/temp/verTable.txt", Calc.fullfile("/d", "/temp/verTable.txt"))
        assertEquals("/d/sub/", Calc.fullfile("/d", "sub"))
    }
}
