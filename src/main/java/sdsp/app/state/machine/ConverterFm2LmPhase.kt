/*
 * Runs the converter-fm2lm component on the serialization output left by the ConvFe phase, writing
 * into its own temp directory. It checks that the executable is present before running. After
 * running, it checks that the temp directory exists. The exit code picks the next phase:
 * ConvBePhase on zero, otherwise FinalPhase with a failure recorded in the shared state.
 */
package sdsp.app.state.machine

import java.io.File

import sdsp.app.ConvMainCfg
import sdsp.app.component.CommandParams
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.errorText
import sdsp.app.logging.FailureInSubRunningException
import sdsp.app.utils.Files

import sdsplogger.progress.AnalysedOutput

class ConverterFm2LmPhase(
    override val cfg: ConvMainCfg,
    override val currentState: CurrentState
) : ConverterPhase(cfg, currentState) {
    override val componentName = converterFm2Lm
    override val tempOutputDir: File = getTempConverterFm2LmDirName(cfg).file
    override val errorMessagePrefix: String = "FL"
    override val preValidators: List<Validator> = listOf(AssertExecutable(this))
    override val postValidators: List<Validator> = listOf(
        Validator.assert("Missing ConverterFm2Lm output in expected location") { getTempConverterFm2LmDirName(this.cfg).file.exists() }
    )

    override fun execute(): AnalysedOutput {
        // Output goes to tempConverterFm2Lm/<conversion name> under cfg.output(); its base
        // directory is the same one tempOutputDir and the post-validator refer to.
        val converterFe2LmDir = Files(getTempConverterFm2LmDirName(cfg).full, cfg.generateConversionName())
        // The target is switched to its external form for this component, and cfg.target!! throws
        // if no target is set. The input path is the ConvFe temp directory joined with the
        // conversion name twice and then "serialization".
        val converterFm2LmCommandParams = CommandParams(
            converterFe2LmDir,
            cfg.withTarget(cfg.target!!.toExternal()),
            mapOf(
                "input" to Files(
                    getTempConvFeDirName(cfg).full,
                    cfg.generateConversionName(),
                    cfg.generateConversionName(),
                    "serialization"
                ).full
            )
        )
        // The component is looked up by the converter-fm2lm name and runs with these parameters.
        return ComponentsHolder.get(componentName).run(converterFm2LmCommandParams)
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        // A nonzero exit stores a FailureInSubRunningException, tagged FL and carrying the
        // component's error text, in currentState before handing over to FinalPhase.
        return if (result.exitValue == 0) {
            ConvBePhase(cfg, currentState)
        } else {
            currentState.failureException = FailureInSubRunningException(errorMessagePrefix, result.errorText())
            FinalPhase(cfg, currentState)
        }
    }
}
