/*
 * Checks that a phase's component executable exists on disk, using only the first space-separated
 * token of its exec command as the path.
 */
package sdsp.app.state.machine

import sdsp.app.component.ComponentsHolder
import java.io.File

data class AssertExecutable(val phase: ConverterPhase) : Validator {
    override fun validate(): Boolean = ComponentsHolder.get(phase.componentName).execFile
        .split(" ")[0].let(::File).exists()

    override fun message(): String = "${phase.componentName} exe cannot be found in distribution"
}
