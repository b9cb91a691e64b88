// Placeholder until Step 9 brings executable/tasks/multi (the multi-network task and its linker
// driver) into the build; then this file goes. A multi-network input fails until then.
package executable.tasks.multi

import conversion.ExecutionResult
import conversion.MultinetConfigImpl
import executable.tasks.ConvertTask
import sdsplogger.ErrorCode
import uni_extensions.logging.GlobalTaskId

class MultiNetTask(val cfg: MultinetConfigImpl) {
    val convertTasks: List<ConvertTask> get() = ErrorCode.GeneralError.fail("multi-network conversion is not in this build yet")
    fun linkerDriver(): LinkerDriver = LinkerDriver()
    fun loggerId() = GlobalTaskId("linker-task")
}

class LinkerDriver {
    fun exec(): ExecutionResult = ErrorCode.GeneralError.fail("multi-network linking is not in this build yet")
}
