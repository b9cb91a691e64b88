/*
 * Carries output, configuration and keyed extra arguments into createCommand.
 */
package sdsp.app.component

import sdsp.app.ConvMainCfg
import sdsp.app.utils.Files

data class CommandParams(
        val output: Files,
        val cfg: ConvMainCfg,
        val extraParams: Map<String, Any?>)
