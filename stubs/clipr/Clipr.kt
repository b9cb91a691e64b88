// Stand-in for the outside clipr library: a command-line parser configured by a JSON file:
// {"program": "...", "commands": [{"name": "convert", "help": "...", "parameters": [
//   {"name": "output", "aliases": ["o"], "type": "string|boolean", "required": true, "default": "", "help": "..."}]}]}
// Accepted: <command> --name value | --name=value | -alias value | --flag | --no-flag.
package clipr

import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class CliParameter(val name: String, val aliases: List<String> = emptyList(), val type: String = "string",
                   val required: Boolean = false, val default: String = "")

@Serializable
class CliCommand(val name: String, val parameters: List<CliParameter> = emptyList())

@Serializable
class CliConfig(val program: String = "", val commands: List<CliCommand>)

/** command -> the command's name, then every parameter by its name, in the config's order;
 *  booleans are "true"/"false", a parameter neither given nor defaulted is "". */
class CliResult(val dictionary: Map<String, String>)

class Clipr(configPath: Path) {
    private val config = Json { ignoreUnknownKeys = true }.decodeFromString<CliConfig>(configPath.toFile().readText())

    fun parseArgs(args: Array<String>): CliResult {
        val command = config.commands.firstOrNull { it.name.equals(args.firstOrNull(), ignoreCase = true) }
            ?: usage(null, "unknown command '${args.firstOrNull() ?: ""}'")
        val values = HashMap<String, String>()
        var i = 1
        while (i < args.size) {
            val token = args[i++]
            if (!token.startsWith("-")) usage(command, "unexpected argument '$token'")
            val name = token.trimStart('-').substringBefore('=')
            val inline = if ('=' in token) token.substringAfter('=') else null
            val negated = command.find(name) == null && name.startsWith("no-")
            val parameter = command.find(if (negated) name.removePrefix("no-") else name)
                ?.takeIf { !negated || it.type == "boolean" } ?: usage(command, "unknown parameter '$token'")
            values[parameter.name] = when {
                inline != null -> inline
                parameter.type == "boolean" -> (!negated).toString()
                i < args.size -> args[i++]
                else -> usage(command, "parameter '${parameter.name}' needs a value")
            }
        }
        val dictionary = linkedMapOf("command" to command.name)
        for (parameter in command.parameters) {
            val value = values[parameter.name] ?: parameter.default
            if (parameter.required && value.isBlank()) usage(command, "missing parameter '${parameter.name}'")
            dictionary[parameter.name] = value
        }
        return CliResult(dictionary)
    }

    private fun CliCommand.find(name: String) = parameters.firstOrNull { it.name == name || name in it.aliases }

    private fun usage(command: CliCommand?, error: String): Nothing {
        val lines = (if (command == null) config.commands else listOf(command)).map { cmd ->
            "  ${config.program} ${cmd.name} " + cmd.parameters.joinToString(" ") { p ->
                val option = "--${p.name}" + if (p.type == "boolean") "" else " <${p.name}>"
                if (p.required) option else "[$option]"
            }
        }
        throw IllegalArgumentException("$error\nusage:\n" + lines.joinToString("\n"))
    }
}
