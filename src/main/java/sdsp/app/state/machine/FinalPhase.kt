package sdsp.app.state.machine

import java.io.File

import sdsp.app.ConvMain
import sdsp.app.ConvMainCfg
import sdsp.app.logging.OutputMessage

import sdsplogger.progress.AnalysedOutput

/**
 * Last phase of the machine. nextPhase always throws, so nothing may be scheduled after this
 * phase.
 */
class FinalPhase(override val cfg: ConvMainCfg, override val currentState: CurrentState) : ConverterPhase(cfg, currentState) {

    override val componentName = "final"
    override val tempOutputDir = null
    override val errorMessagePrefix = null

    override fun execute(): AnalysedOutput {
        // report the output location only when no earlier phase has failed
        if (currentState.failureException == null) {
            val fullPath = File(cfg.output()).absolutePath
            ConvMain.logger.message(OutputMessage(fullPath))
        }
        //in the final phase we have succeeded or failed, either way we are done so
        //we return an empty result
        return AnalysedOutput(0, emptyList(), emptyList())
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        throw NotImplementedError("Should not be implemented")
    }

    /**
     * Temp directories are deleted before any stored failure is rethrown, so cleanup also happens
     * on failed runs unless keepTemp is set.
     */
    override fun finalizer() {
        //remove all intermediate output dirs if were asked to do so:
        if (!cfg.keepTemp) currentState.tempOutputDirList.forEach {
            it.deleteRecursively()
        }
        // if we had a failure we close with grace and propagate the original exception
        currentState.failureException?.let { throw it }
    }
}
