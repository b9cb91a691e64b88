// Placeholder until Step 9 brings executable/Linker.kt (and what it needs: memory manager, DNN
// parameters, execution model) into the build; then this file goes. Linking fails until then.
package executable

import conversion.Component
import conversion.ComponentDescription
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import uni_extensions.common.ExitCodes

class Linker(val cfg: TaskConvertNetConfig, desc: ComponentDescription) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult): Result = ExitCodes.LinkerError.fail("linking is not in this build yet")
    override fun sourceFormat() = Format.NetWithAllocations
    override fun targetFormat() = Format.FlnModelFile
}
