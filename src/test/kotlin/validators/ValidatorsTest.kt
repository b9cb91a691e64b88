/*
 * Runs the quantisation validator as a pipeline component on two small models. A placeholder whose
 * range runs from -3 to 2 must make it throw, after it has written a CSV listing how far each
 * layer is quantised. A model given no ranges is passed on as the same object.
 */
package validators

import conversion.SuccessfulResult
import conversion.ValidationLevel
import conversion.fe.FeComponent
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import replacers.const
import replacers.l
import replacers.load
import replacers.out
import replacers.placeholder
import replacers.qt
import sdsplogger.SdspFailException
import utils.KotlinTestUtils

class ValidatorsTest {
    @Test
    fun `a range neither symmetric nor from zero fails, which the listing of quantised layers shows`() {
        val dir = Files.createTempDirectory("q").toFile()
        val cfg = KotlinTestUtils.MyConfig(null, null, dir, ValidationLevel.HIGH, networkName = "net", createGraphVis = true)
        val quant = QuantizationValidator.asComponent(cfg, FeComponent.ValidateQuantizations)
        // qt(-3, 2) is neither symmetric nor starting at zero.
        assertFailsWith<SdspFailException> { quant.execute(SuccessfulResult(load("in>out", placeholder("[4]", qt(-3, 2)), out()))) }
        // The CSV is already written when execute throws: one row per layer with the net, the
        // layer kind, its quantisation status and two counts.
        assertEquals("net,Placeholder,ALL QUANTIZED,1, 0 \nnet,Output,NONE QUANTIZED,0, 1 ", File(dir, "unquantized_layers_net.csv").readText())
        val fine = load("in>ad k>ad:1 ad>out", placeholder("[4]"), const("k", "[1]", 1f), l("Add", "ad", "[4]"), out())
        // assertSame requires the validator to return the very model it was given, not a copy.
        assertSame(fine, (quant.execute(SuccessfulResult(fine)) as SuccessfulResult).value)
    }
}
