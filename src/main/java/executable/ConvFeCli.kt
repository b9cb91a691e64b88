/*
 * Defines the command-line options of the conversion front end as a Clikt option group, so a
 * command that includes it gets every option below. Most options are declared through the private
 * helpers at the end. Those helpers turn each bare name into both an underscore and a dash
 * spelling with the right prefix, and build matching negation names for boolean flags. The setup
 * object passed in is read only to supply the default first and last component names.
 */
package executable

import com.github.ajalt.clikt.parameters.groups.OptionGroup
import com.github.ajalt.clikt.parameters.options.OptionTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.restrictTo
import conversion.ValidationLevel
import conversion.Zap
import k_common.MemoryUnits
import k_common.TargetPlatform

class ConvFeCli(
    setup: ConvFeExecutableSetup
) : OptionGroup(){

    val loadPath by option("-n", "--network-path", help = "path to uni model file")
        .required()
        .validate { allowInput(it, this) }

    /**
     * Runs as the validator of the network path. Any value not ending in ".um.pb" or ".xml" aborts
     * parsing through the context's fail, so "net.um.pb" passes and "net.pb" is rejected.
     */
    fun allowInput(path: String, option: OptionTransformContext) {
        if ( !path.endsWith(".um.pb") && !path.endsWith(".xml")) {
            option.fail("path must be a UniModel or an multi-net XML")
        }
    }

    val savePath by option("-o", "--output-dir", help = "path to outputs")
        .required()

    /**
     * The value is kept as a plain string, whether it is a component name or an index; when the
     * option is omitted, the default is the setup's first component name.
     */
    val firstComponent: String by opt("--first-component", help = "first component to execute, by name or by index")
        .default(setup.defaultFirstComponent.name)

    val lastComponent: String by opt("--last-component", help = "last component to execute, by name or by index")
        .default(setup.defaultLastComponent.name)

    val inputPersistency by flag("input_persistency", true)

    val modelInsight by option("--model-insight").flag("--no-model-insight")
    val createGraphVis by option("--vis").flag("--no-vis")
    val createIntermediateGraph by option("--intermediate_graph").flag("--no-ig", "--no-intermediate_graph")
    /**
     * The choice map is keyed by enum constant names, and ignoreCase lets "normal" select NORMAL;
     * any other text is a parse error.
     */
    val memory_optimizer by option("--memory-optimizer", "--zap", hidden = true)
        .choice(Zap.ZapOption.values().associateBy { it.name }, ignoreCase = true)
        .default(Zap.ZapOption.NORMAL)

    /**
     * Through newNames this option answers to "--mem_size", "--mem-size" and "-m"; the value must
     * parse as an integer of bytes.
     */
    val totalMemSize: Int  by opt("mem_size", "m", help = "Memory size on chip (in bytes)")
        .int()
        .default(8_388_480)

    val reserved_mem: Int  by opt("reserved_mem", "r", help = "Memory size reserved on chip (in bytes)")
        .int()
        .default(1_024)

    val reportMemoryUnit by opt("report_size_unit", help = "Units for memory report (B=Byte, K=Kilobyte, M=Megabyte, H=Human readable). Select the unit according to scale of value)")
        .convert { MemoryUnits.of(it) }
        .default(MemoryUnits.Human)

    val tileCount by hidden("tilecount", help="Number of tiles to create")
        .int()
        .default(2)

    val tileStartId by hidden("tilestart", help="Tile start layer id")
        .default("")

    val tileEndId by hidden("tileend", help="Tile end layer id")
        .default("")

    /**
     * The integer is checked against 0..1 before being narrowed to Short, so a value such as 2
     * fails parsing instead of being converted.
     */
    val tileAxis by hidden("tileaxis", help="Axis on which tiling is done")
        .int()
        .restrictTo(0, 1)
        .convert {  it.toShort() }
        .default(0.toShort())

    val specificVis by hidden("specific-vis")
        .default("")

    val ci by flag("ci", false, "ci: run as subprocess, no-ci: run as main process")
    val outputSuffix by option("--suffix", help = "Output suffix", hidden = true).default("")

    val json by option("--batch-mode", hidden = true).flag("--no-json")
    /**
     * Without explicit names, Clikt derives the option name from the property name.
     */
    val validationLevel by option(hidden = true).choice(
        ValidationLevel.values().associateBy { it.name },
        ignoreCase = true
    ).default(ValidationLevel.STANDARD)

    val targetPlatform by opt("target", help="Conversion target platform")
        .convert { TargetPlatform.of(it) }
        .default(TargetPlatform.defaultPlatform)

    // Accepts both underscore and dash spellings of each name; single letters get "-", others "--".
    private fun newNames(names: Array<out String>): List<String> = names
        .flatMap {
            // Leading and trailing dashes are stripped so callers may pass names with or without a
            // prefix. For example, "mem_size" yields "mem_size" and "mem-size", "tileaxis" yields
            // only itself, and "m" stays "m".
            val name = it.trim('-')
            when {
                "_" in name -> listOf(name, name.replace("_", "-"))
                "-" in name -> listOf(name, name.replace("-", "_"))
                else -> listOf(name)
            }
        }
        .map {
            when {
                // A one-letter name gets a single dash ("m" becomes "-m"); longer names get a
                // double dash ("mem-size" becomes "--mem-size").
                it.length == 1 -> "-$it"
                it.startsWith("--") -> it
                else -> "--$it"
            }
        }

    /**
     * defaultValue is the value used when neither the flag nor its negation is given.
     */
    private fun flag(name: String, defaultValue: Boolean = false, help: String = ""): OptionWithValues<Boolean, Boolean, Boolean> {
        val newNames = newNames(arrayOf(name))
        // The negations use the name exactly as passed, prefixed with "--no_" and "--no-". For
        // "ci", the option "--ci" sets true, while "--no_ci" or "--no-ci" set false.
        val noNames = newNames.flatMap { listOf("--no_$name", "--no-$name") }
        return option(*newNames.toTypedArray(), help = help).flag(*noNames.toTypedArray(), default = defaultValue)
    }

    /**
     * Same as opt, but the option is kept out of the help output.
     */
    private fun hidden(vararg names: String, help: String = ""): OptionWithValues<String?, String, String> =
        opt(*names, help=help, hidden=true)

    private fun opt(vararg names: String, help: String = "", hidden: Boolean = false): OptionWithValues<String?, String, String> =
        option(*newNames(names).toTypedArray(), help=help, hidden=hidden)
}
