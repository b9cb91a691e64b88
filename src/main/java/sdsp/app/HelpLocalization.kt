package sdsp.app

import com.github.ajalt.clikt.output.Localization

/**
 * This class extends the [Localization] to replace the help option message.
 */
class HelpLocalization : Localization {
    /**
     * Other Localization texts keep the library defaults.
     */
    override fun helpOptionMessage(): String {
        return "Display this help text and then exit"
    }
}
