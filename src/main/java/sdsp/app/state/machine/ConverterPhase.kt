/*
 * Defines the shared life cycle of converter phases, plus component names, file extensions and
 * temp directory helpers. A phase offers pre-validation, execute, post-validation and nextPhase,
 * which picks its successor from the result. finalizePhase registers the phase's temp directory in
 * the CurrentState that all phases share. Validation failures surface as thrown exceptions, not as
 * return values.
 */
@file:JvmName("ConverterPhaseKt")

package sdsp.app.state.machine

import java.io.File

import sdsp.app.ConvMainCfg
import sdsp.app.logging.PostRequisitesForComponentIsMissingException
import sdsp.app.logging.PreRequisitesForComponentIsMissingException
import sdsp.app.utils.Files

import sdsplogger.progress.AnalysedOutput

sealed class ConverterPhase(open val cfg: ConvMainCfg, open val currentState: CurrentState) {

    /**
     * Both lists default to empty, so a phase that overrides neither passes validation without any
     * checks.
     */
    protected open val preValidators: List<Validator> = emptyList()
    protected open val postValidators: List<Validator> = emptyList()

    abstract fun execute(): AnalysedOutput
    abstract fun nextPhase(result: AnalysedOutput): ConverterPhase
    /**
     * Runs the subclass hook first, then records tempOutputDir. A phase with a null directory adds
     * nothing, and calling this twice adds the same directory twice.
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
        // Throws at the first failing validator, so later validators are not evaluated. The
        // exception carries componentName and that validator's message.
        preValidators.forEach {
            if (!it.validate()) {
                throw PreRequisitesForComponentIsMissingException(componentName, it.message())
            }
        }
    }

    /**
     * Mirrors preValidate but throws the post-requisite exception instead.
     */
    fun postValidate() {
        postValidators.forEach {
            if (!it.validate()) {
                throw PostRequisitesForComponentIsMissingException(componentName, it.message())
            }
        }
    }
}

/**
 * Component name strings. ConverterFm2LmPhase uses converterFm2Lm as its componentName.
 */
const val convfe = "convfe"
const val convbe = "convbe"
const val converterFm2Lm = "converter-fm2lm"
const val convbeAggressiveMemory = "convbe-aggressive-memory"
const val convfeMemoryAllocator = "convfe-memory-allocator"
const val convfeAfterTiling = "convfe-after-tiling"
const val tilingAdvisor = "tiling-advisor"
const val converterPacker = "converter-packer"
const val initial = "initial"
const val final = "final"
const val modelInsights = "modelInsights"

const val dnnParamsFileName = "dnnParams"
const val jsonExt = ".json"
const val xmlExt = ".xml"
const val pbtxtExt = ".pbtxt"

/**
 * Each helper places a fixed-named temp directory directly under cfg.output(). Phases therefore
 * agree on locations by calling the same helper.
 */
fun getTempConvFeDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConvFe")
fun getTempVanillaUnimodelDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempVanillaUniModel")
fun getTempConverterFm2LmDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConverterFm2Lm")
fun getTempConvBeDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConvBe")
