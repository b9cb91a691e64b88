/*
 * Wraps an external executable as a named component. Each subclass supplies its executable path,
 * progress duration and command strings. run builds the command, logs it, logs a message before
 * and after the execution, and returns the analysed output, screening messages through filterMsg.
 * CommandBuilder assembles those commands, and the top-level constants name keys read from
 * CommandParams.extraParams.
 */
@file:JvmName("BasicComponentKt")

package sdsp.app.component

import message.IMessage
import progress.model.ProgressDuration
import sdsp.app.ConvMain
import sdsp.app.FilterPattern
import sdsp.app.logging.CHFCMessage
import sdsp.app.logging.CHSCMessage
import sdsp.app.logging.CSUCIMessage
import sdsp.app.logging.CSUCMessage
import sdsp.app.logging.Logger
import sdsp.app.utils.Files
import sdsp.app.utils.WorkingDirectoryManager
import sdsplogger.progress.AnalysedOutput
import sdsplogger.progress.runAndAnalyse
import system.PrintPolicy

sealed class BasicComponent(val componentName: String, private val filterPatterns: List<FilterPattern> = listOf()) {

    /**
     * Shared base directory; every subclass here joins it with File.separator and an executable
     * name to form execFile.
     */
    protected val sdspconvEnvDir = WorkingDirectoryManager.envDir

    abstract val execFile: String

    protected abstract val progressDuration: ProgressDuration

    protected abstract fun createCommand(params: CommandParams): String

    fun run(params: CommandParams): AnalysedOutput {
        val command = createCommand(params)
        // The showCommand setting picks which of two message types logs the built command.
        if(params.cfg.showCommand) {
            ConvMain.logger.message(CSUCIMessage(command))
        } else {
            ConvMain.logger.message(CSUCMessage(command))
        }
        ConvMain.logger.message(
            CHSCMessage(
                componentName
            )
        )
        // Direct printing is suppressed and each message goes through filterMsg; if this call
        // throws, the finish message below is never logged.
        val result = runAndAnalyse(
            command,
            Logger.getLogBuilder(),
            componentName = componentName,
            policy = PrintPolicy.SUPPRESS,
            progressDuration = progressDuration,
            pauseForDebug = false,
            filterMsg = this::filterMsg)
        ConvMain.logger.message(
            CHFCMessage(
                componentName
            )
        )
        return result
    }

    /**
     * The first pattern whose isMatch is true decides, so list order matters; no match, or an
     * empty list, yields false.
     */
    internal fun filterMsg(msg : IMessage): Boolean {
        filterPatterns.forEach {
            if(it.isMatch(msg)) {
                return it.decision
            }
        }
        return false
    }

    fun runVersionRetrieval(): String {
        val command = createVersionCommand()
        return command.runShellCommandToString(Files.cwd().file)
    }

    protected abstract fun createVersionCommand(): String

    /**
     * Each non-empty token is appended followed by the separator, so the result keeps a trailing
     * separator: add("-o", "out").add("") gives "-o out ". Nothing is quoted here, so callers
     * quote paths themselves.
     */
    class CommandBuilder(private val separator: String = " ") {

        private val stringBuilder: StringBuilder = StringBuilder()

        fun add(paramName: String, paramValue: String): CommandBuilder {
            if (paramName.isNotEmpty()) {
                stringBuilder.append(paramName).append(separator)
            }
            if (paramValue.isNotEmpty()) {
                stringBuilder.append(paramValue).append(separator)
            }
            return this
        }

        fun add(paramName: String): CommandBuilder {
            if (paramName.isNotEmpty()) {
                stringBuilder.append(paramName).append(separator)
            }
            return this
        }

        fun build(): String = stringBuilder.toString()

    }
}

const val xmlFilePathStr = "xmlFilePath"

const val inputStr = "input"

/**
 * Joins the collected messages with newline separators.
 */
fun AnalysedOutput.errorText() = collectedMessages.joinToString("\n")
