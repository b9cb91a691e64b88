package executable

import clipr.CliResult
import clipr.Clipr
import conversion.fe.FeComponent
import system.OSTools
import system.realPath
import java.io.File

fun main(args: Array<String>) {
    // A leading command name is parsed via the CLI config and rewritten into plain flag arguments
    val args = if (args.isEmpty() || CommandType.entries.none { it.name.equals(args[0], ignoreCase = true) }) args
    else {
            val config = Clipr((OSTools.projectRoot().path!! realPath
                    "cli-config.json").toPath())
            val commandArgs: CliResult = config.parseArgs(args)
            // The "command" entry is dropped so it is not sent on as a flag. Path values get a
            // temp prefix, e.g. input "a.bin" becomes "tempVanillaUniModel/a.bin".
            val paramMap = commandArgs.dictionary
                .filterKeys { ! it.equals("command", ignoreCase = true) }
                .mapValues { (key, value) ->
                when(key.lowercase()) {
                    "network-path", "n", "i", "input" -> "tempVanillaUniModel" + File.separator + value
                    "output-dir", "o" -> "tempConvFe" + File.separator + value
                    else -> value
                }
            }

        createCommandArgs(paramMap)
            }
    originalConvFeMain(args)
}


val convFeSetup = ConvFeExecutableSetup("conv-fe",
    FeComponent.entries.first(),
    FeComponent.Linking
)

fun originalConvFeMain(args: Array<String>) {
    ConvFeMain.execute(args, convFeSetup)
}

fun createCommandArgs(inputMap: Map<String, String>): Array<String> {
    // Blank values are skipped. E.g. {"verbose":"true","fast":"false","o":"x"} gives
    // ["--verbose","--no-fast","--o","x"].
    return inputMap.filterValues { it.isNotBlank() }.flatMap { (key, value) ->
        when (value.lowercase()) {
            "true" -> listOf("--$key")
            "false" -> listOf("--no-$key")
            else -> listOf("--$key", value)
        }
    }.toTypedArray()
}
