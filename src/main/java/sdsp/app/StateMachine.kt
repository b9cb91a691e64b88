/*
 * Drives the converter pipeline as a loop of phases sharing one CurrentState, from InitialPhase
 * until a FinalPhase is reached. Each phase is prevalidated, executed, asked for its successor,
 * postvalidated and finalized in that order.
 */
@file:JvmName("StateMachineKt")

package sdsp.app

import sdsp.app.state.machine.ConverterPhase
import sdsp.app.state.machine.CurrentState
import sdsp.app.state.machine.FinalPhase
import sdsp.app.state.machine.InitialPhase

/**
 * The State machine for the converter pipeline.
 */
object StateMachine {
    fun run(cfg: ConvMainCfg) {
        val currentStateCfg = CurrentState()
        var phase: ConverterPhase = InitialPhase(cfg, currentStateCfg)
        var nextPhase: ConverterPhase? = null

        while (phase !is FinalPhase) {
            phase.preValidate()
            val result = phase.execute()
            nextPhase = phase.nextPhase(result)
            // Postvalidation is skipped once a failure exception is recorded in the shared state.
            if(currentStateCfg.failureException == null)
                phase.postValidate()
            phase.finalizePhase()
            // A null successor aborts the run with an exception.
            phase = nextPhase ?: throw UninitializedPropertyAccessException("lateinit property newState has not been initialized")
        }

        // Run the final state
        phase.preValidate()
        (phase as FinalPhase).execute()
        if(currentStateCfg.failureException == null)
            phase.postValidate()
        (phase as FinalPhase).finalizer()
    }
}

const val suffixStr = "suffix"
