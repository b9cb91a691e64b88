/*
 * Runs the ConvBe step of the converter state machine and picks the phase that follows it. A
 * pre-check confirms the executable exists. The component then runs on the Fm2Lm output, and the
 * shared CurrentState records the output directory and the outcome. A failure reporting the
 * insufficient-memory code, in a phase that is not already a retry, registers the
 * aggressive-memory component and returns one retry phase. Every other failure stores an exception
 * and moves to FinalPhase.
 */
@file:JvmName("ConvBePhaseKt")

package sdsp.app.state.machine

import java.io.File
import message.IMessage
import sdsp.app.ConvMainCfg
import sdsp.app.FilterPattern
import sdsp.app.component.CommandParams
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.ConvBeComponent
import sdsp.app.component.errorText
import sdsp.app.logging.FailureInSubRunningException
import sdsp.app.utils.Files
import sdsplogger.progress.AnalysedOutput

class ConvBePhase(
    override val cfg: ConvMainCfg,
    override val currentState: CurrentState,
    val re: Boolean = false,
) : ConverterPhase(cfg, currentState) {
    override val componentName: String = if (!re) "convbe" else "convbe-aggressive-memory"
    override val tempOutputDir: File = getTempConvBeDirName(cfg).file
    override val errorMessagePrefix = "BE"
    override val preValidators: List<Validator> = listOf(AssertExecutable(this))
    override val postValidators: List<Validator> = listOf(
        Validator.assert("Missing ConvBe output in expected location") {
            // The output directory is required only when the front end succeeded, so this check
            // never fails a run in which that step had already failed.
            if (currentState.convFeSucceeded) getTempConvBeDirName(cfg).file.exists() else true
        }
    )

    override fun execute(): AnalysedOutput {
        val convBeDir = Files(getTempConvBeDirName(cfg).full, cfg.generateConversionName())
        // A null target throws NullPointerException here; the component receives a copy of the
        // config whose target is converted by toExternal.
        val target = cfg.target!!
        val cfgWithExternalTarget = cfg.withTarget(target.toExternal())
        val convBeCommandParams = CommandParams(
            convBeDir,
            cfgWithExternalTarget,
            mapOf("input" to Files(getTempConverterFm2LmDirName(cfg).full, cfg.generateConversionName()).full)
        )
        // The directory is recorded on the shared state before the run starts.
        currentState.convBeDir = convBeDir
        return ComponentsHolder.get(componentName).run(convBeCommandParams)
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        return if (result.exitValue == 0) {
            currentState.convBeSucceeded = true
            PackerPhase(cfg, currentState)
        } else {
            // A retry phase is created with re true, so a second failure skips this branch and
            // ends in FinalPhase; at most one retry happens.
            if (!re) {
                val insufficientCfgMemoryError = result.collectedMessages.map { it.code }.contains(InsufficientCfgMemoryErrorCode)
                // On insufficient memory, retry once with the aggressive-memory component
                if (insufficientCfgMemoryError) {
                    // The component is registered before the retry phase is returned, because that
                    // phase's execute looks it up by name through ComponentsHolder.get.
                    ComponentsHolder.storeComponent(ConvBeComponent("convbe-aggressive-memory"))
                    return ConvBePhase(
                        cfg.copy(
                            graphMemoryOptimizationStr = "0x80000100",
                        ) , currentState, true
                    )
                }
            }
            currentState.failureException = FailureInSubRunningException(errorMessagePrefix, result.errorText())
            FinalPhase(cfg, currentState)
        }
    }

    override fun finalizer() = Unit
}

const val InsufficientCfgMemoryErrorCode = "ICFGMCBE"

/**
 * Matches messages whose code equals the insufficient-memory code.
 */
val filterInsufficientCfgMemoryError = FilterPattern({ msg: IMessage -> msg.code == InsufficientCfgMemoryErrorCode }, true)
