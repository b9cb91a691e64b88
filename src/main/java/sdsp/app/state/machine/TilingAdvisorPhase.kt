/*
 * Runs the tiling-advisor component on the convFe command parameters held in the shared
 * CurrentState, then uses its exit value to choose the next phase. Success leads to the
 * after-tiling ConvFe stage; failure leads to FinalPhase with a failure recorded on the state.
 */
package sdsp.app.state.machine

import java.io.File

import sdsp.app.ConvMain
import sdsp.app.ConvMainCfg
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.TilingAdvisorComponent
import sdsp.app.component.errorText
import sdsp.app.logging.FSUCAsDebugMessage
import sdsp.app.logging.FailureInSubRunningHideErrorException

import sdsplogger.progress.AnalysedOutput

class TilingAdvisorPhase(override val cfg: ConvMainCfg, override val currentState: CurrentState) : ConverterPhase(cfg, currentState) {

    override val componentName: String = "tiling-advisor"
    override val tempOutputDir = null

    override val preValidators: List<Validator> = listOf(
            AssertExecutable(this)
    )

    override val errorMessagePrefix = "TA"
    override val postValidators: List<Validator> = listOf(
            Validator.assert("Missing ${errorMessagePrefix} output in expected location") {
                // The path comes from the same convFeCommandParams passed to the run; the !!
                // throws if they are null.
                File(TilingAdvisorComponent.getTilingParamsPath(currentState.convFeCommandParams!!)).exists()
            }
    )
    override fun execute(): AnalysedOutput {
        val component = ComponentsHolder.get(componentName)
        return component.run(currentState.convFeCommandParams!!)
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        return if (result.exitValue == 0) {
            ConvFePhase(cfg, currentState, ConvFePhaseStage.CONVFE_AFTER_TILING)
        } else {
            // The full error text goes only into a debug-level message.
            ConvMain.logger.message(FSUCAsDebugMessage("Failure in TilingAdvisor run:\n" + result.errorText()))
            // On failure ismErrorMessage must be set, or this !! throws instead of reaching
            // FinalPhase.
            val failureException = FailureInSubRunningHideErrorException(currentState.ismErrorMessage!!)
            // Stored on the shared state, which FinalPhase receives.
            currentState.failureException = failureException
            FinalPhase(cfg, currentState)
        }
    }
}
