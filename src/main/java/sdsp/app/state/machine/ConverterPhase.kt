package sdsp.app.state.machine

import java.io.File

import sdsp.app.ConvMainCfg
import sdsp.app.logging.PostRequisitesForComponentIsMissingException
import sdsp.app.logging.PreRequisitesForComponentIsMissingException

import sdsplogger.progress.AnalysedOutput

/**
 * Being sealed, every phase subclass must live in this module and package.
 */
sealed class ConverterPhase(open val cfg: ConvMainCfg, open val currentState: CurrentState) {

    protected open val preValidators: List<Validator> = emptyList()
    protected open val postValidators: List<Validator> = emptyList()

    abstract fun execute(): AnalysedOutput
    abstract fun nextPhase(result: AnalysedOutput): ConverterPhase
    /**
     * finalizer runs before the temp directory is recorded. A phase with no temp directory records
     * nothing.
     */
    fun finalizePhase() {
        finalizer()
        tempOutputDir?.let {
            currentState.tempOutputDirList.add(it)
        }
    }

    open fun finalizer() {
        // Do nothing by default
    }

    abstract val componentName: String
    abstract val tempOutputDir: File?
    abstract val errorMessagePrefix: String?

    fun preValidate() {
        // The first failing validator throws and the rest are skipped. An empty list always
        // passes.
        preValidators.forEach {
            if (!it.validate()) {
                throw PreRequisitesForComponentIsMissingException(componentName, it.message())
            }
        }
    }

    fun postValidate() {
        postValidators.forEach {
            if (!it.validate()) {
                throw PostRequisitesForComponentIsMissingException(componentName, it.message())
            }
        }
    }
}
