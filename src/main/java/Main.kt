/*
 * Runs the TilingAdvisor command on args, with an extra eager --version option that prints
 * VersionManager.version and exits before any other option is handled.
 */
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.options.eagerOption
import ta.TilingAdvisor
import ta.VersionManager

fun main(args: Array<String>) {
    val version = VersionManager.version
    TilingAdvisor()
        .eagerOption(
            names = setOf("--version"),
            help = "Show the version and exit",
            action = { throw PrintMessage(version) }
        )
        .main(args)
}
