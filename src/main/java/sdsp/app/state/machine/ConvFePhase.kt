/*
 * Runs the front-end conversion step of a phased converter and picks the phase that follows it.
 * `execute` builds `CommandParams`, or reuses stored ones, and runs the component registered under
 * `componentName`. `nextPhase` routes the result to success, a tiling retry, a memory-allocator
 * retry or failure. State is shared through `CurrentState`: `uniModel`, `convFeDir`,
 * `extraParams`, `convFeCommandParams`, `ismErrorMessage` and `convFeSucceeded`. The
 * `CONVFE_AFTER_TILING` stage needs `convFeCommandParams`, `convFeDir` and `ismErrorMessage`
 * already stored by an earlier `CONVFE` run. `finalizer` copies reports and outputs into
 * `cfg.output()` and logs an MD5 of the produced model.
 */
package sdsp.app.state.machine

import java.io.File
import java.security.MessageDigest

import kotlinx.serialization.json.Json

import message.ErrorMessage
import message.Severity

import sdsp.app.ConvMain
import sdsp.app.ConvMainCfg
import sdsp.app.FilterPattern
import sdsp.app.MemoryOptimizer
import sdsp.app.component.CommandParams
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.ConvFeComponent
import sdsp.app.component.MultiTilingParams
import sdsp.app.component.TilingAdvisorComponent
import sdsp.app.component.errorText
import sdsp.app.logging.FSUCAsDebugMessage
import sdsp.app.logging.FailureInSubRunningException
import sdsp.app.logging.FailureInSubRunningHideErrorException
import sdsp.app.logging.IMCFMessage
import sdsp.app.logging.MD5SumMessage
import sdsp.app.logging.TASMessage
import sdsp.app.utils.Files

import sdsplogger.ErrorCode
import sdsplogger.progress.AnalysedOutput

import uni.model.converter.GraphDefToUniModelConverter

/**
 * `stage` selects the component name and the branches taken in `execute` and `nextPhase`; it
 * defaults to `CONVFE`.
 */
class ConvFePhase(override val cfg: ConvMainCfg,
                  override val currentState: CurrentState,
                  val stage: ConvFePhaseStage = ConvFePhaseStage.CONVFE,
) : ConverterPhase(cfg, currentState) {

    /**
     * The chosen name is the key for `ComponentsHolder.get`, and the two later names match the
     * components that `nextPhase` stores before it starts those stages.
     */
    override val componentName: String = when (stage) {
        ConvFePhaseStage.CONVFE -> "convfe"
        ConvFePhaseStage.CONVFE_AFTER_TILING -> "convfe-after-tiling"
        ConvFePhaseStage.CONVFE_AFTER_ISMA -> "convfe-memory-allocator"
    }

    override val tempOutputDir: File = getTempConvFeDirName(cfg).file

    override val errorMessagePrefix: String = "FE"

    override val preValidators: List<Validator> = listOf(
        AssertExecutable(this),
    )

    override val postValidators: List<Validator> = listOf(
        Validator.assert("Missing ConvFe output in expected location") {
            // Only a run that `nextPhase` marked successful must have left its directory behind; a
            // failed run passes this check.
            if (currentState.convFeSucceeded) {
                getTempConvFeDirName(cfg).file.exists()
            } else {
                true
            }
        },
    )

    override fun execute(): AnalysedOutput {
        // Creates `<tempConvFeDir>/<conversionName>` before anything is written into it, such as
        // the XML file below.
        with(Files(getTempConvFeDirName(cfg).full, cfg.generateConversionName()).file) {
            mkdirs()
        }

        val convFeDir = Files(getTempConvFeDirName(cfg).full, cfg.generateConversionName())

        // Resolves the vanilla unimodel as `<dir>/<name>/<name>.um.pb`, the same file later passed
        // as the "input" parameter.
        val uniModelPath = Files("${getTempVanillaUnimodelDirName(cfg)}/${cfg.generateConversionName()}/${cfg.generateConversionName()}.um.pb").absolute

        // The model is read again in every stage, and the `!!` uses further down depend on this
        // assignment.
        currentState.uniModel = GraphDefToUniModelConverter.convert(uniModelPath)

        // convFeCommandParams is set only in stages other than CONVFE_AFTER_TILING;
        // the tiling stage reuses the params stored by the earlier run
        if (stage != ConvFePhaseStage.CONVFE_AFTER_TILING) {
            // An XML description is written only for a model with more than one graph; with a
            // single graph `xmlFilePath` is null.
            val xmlFileName = if (currentState.uniModel!!.uniGraphs.size > 1) {
                val fileOutput = Files(convFeDir.full, "${cfg.generateConversionName()}.xml").full

                cfg.generateXMLFileForConversionForUniModel(currentState.uniModel!!, uniModelPath, fileOutput)

                fileOutput
            } else {
                null
            }

            currentState.convFeDir = convFeDir

            // Map `+` replaces existing keys, so a rerun stage overwrites "xmlFilePath" and
            // "input" and keeps other stored entries.
            currentState.extraParams = currentState.extraParams + mapOf(
                    "xmlFilePath" to xmlFileName,
                    "input" to Files(getTempVanillaUnimodelDirName(cfg).absolute, cfg.generateConversionName(), "${cfg.generateConversionName()}.um.pb").absolute
            )
            // Requires `cfg.target` to be set (`!!`), and the command receives the external form
            // of the target.
            val cfgWithExternalTarget = cfg.withTarget(cfg.target!!.toExternal())
            currentState.convFeCommandParams = CommandParams(convFeDir, cfgWithExternalTarget, currentState.extraParams)
        }


        when (stage) {
            ConvFePhaseStage.CONVFE -> {
            }

            ConvFePhaseStage.CONVFE_AFTER_TILING -> {
                // Throws if no earlier stage stored `convFeCommandParams`, because the
                // tiling-params path is derived from them.
                val tilingParamsPath = TilingAdvisorComponent.getTilingParamsPath(currentState.convFeCommandParams!!)
                val tilingParamsJsonString = File(tilingParamsPath).readText()
                val multitilingParams = Json.decodeFromString(MultiTilingParams.serializer(), tilingParamsJsonString)
                ConvMain.logger.message(TASMessage(multitilingParams.toString()))
                // Networks are matched to tiling entries by ordinal. A network whose ordinal has
                // an entry gets its tile count, start, axis and end from it; any network without a
                // match is kept unchanged.
                val newNetworks = cfg.networks().map { origNet ->
                    val netTilingParams = multitilingParams.networksTilingParams.find { it.ordinal == origNet.ordinal }
                    if (netTilingParams != null) {
                        // `networkName` is assigned again on the copy so that the copied network
                        // keeps the original's name.
                        origNet.copy(tileCount = netTilingParams.tilecount, tileStart = netTilingParams.tilestart, tileAxis = netTilingParams.tileaxis.toShort(), tileEnd = netTilingParams.tileend)
                            .apply { networkName = origNet.networkName }
                    } else {
                        origNet
                    }
                }

                val newCfg = cfg.copy(networks = newNetworks)
                // The "afterTA" suffix goes only into this run's parameters; the stored
                // `convFeCommandParams` stay unchanged.
                val newConvFeCommandParams = CommandParams(currentState.convFeDir, newCfg.withTarget(newCfg.target!!.toExternal()), currentState.extraParams + mapOf("suffix" to "afterTA"))

                // Overwrites the XML in `convFeDir` with the tiled configuration, even for a
                // single-graph model for which the first run wrote no XML.
                newCfg.generateXMLFileForConversionForUniModel(currentState.uniModel!!, uniModelPath, Files(convFeDir.full, "${cfg.generateConversionName()}.xml").full)
                // Returns early, so the shared run at the end of the method is skipped for this
                // stage.
                return ComponentsHolder.get(componentName).run(newConvFeCommandParams)
            }

            ConvFePhaseStage.CONVFE_AFTER_ISMA -> {
            }
        }

        // `CONVFE` and `CONVFE_AFTER_ISMA` both use the params rebuilt above, which for
        // `AFTER_ISMA` carry the `THOROUGH` network configuration.
        return ComponentsHolder.get(componentName).run(currentState.convFeCommandParams!!)
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        // With exit value 0, a configured memory report ends the run at `FinalPhase`; otherwise
        // conversion continues with `Fm2Lm`.
        if (result.exitValue == 0) {
            currentState.convFeSucceeded = true
            return if (cfg.memoryReport == true) {
                FinalPhase(cfg, currentState)
            } else {
                ConverterFm2LmPhase(cfg, currentState)
            }
        } else {
            when (stage) {
                ConvFePhaseStage.CONVFE_AFTER_TILING -> {
                    ConvMain.logger.message(FSUCAsDebugMessage("Failure in ConvFe after tiling advisor run: ${result.errorText()}"))
                    // Reports the ISM message saved by the first run instead of this run's errors;
                    // `ismErrorMessage` must have been set, or `!!` throws.
                    currentState.failureException = FailureInSubRunningHideErrorException(currentState.ismErrorMessage!!)
                    return FinalPhase(cfg, currentState)
                }

                else -> {
                    when {
                        // Checked before ISMA, so a result carrying both codes retries with tiling
                        // when the advisor is configured. Without the advisor it falls through to
                        // the ISMA check.
                        result.collectedMessages.map { it.code }.contains(InsufficientMemoryErrorCode) && cfg.isConfiguredToRunTA() -> {
                            ConvMain.logger.message(IMCFMessage())
                            ConvMain.logger.message(FSUCAsDebugMessage(result.errorText()))
                            // Takes the first message whose code contains "ISM" and keeps it in
                            // `CurrentState` for the after-tiling failure path.
                            val ismMessage = result.collectedMessages.first { it.code.contains(InsufficientMemoryErrorCode) }
                            currentState.ismErrorMessage = ErrorMessage(ErrorCode.of(1, ismMessage.code), ismMessage.text)
                            // replace the stored tiling advisor and convFe components with ones filtering all errors
                            ComponentsHolder.storeComponent(TilingAdvisorComponent(filterPatterns = listOf(filterAllError)))
                            ComponentsHolder.storeComponent(ConvFeComponent(componentName = "convfe-after-tiling", filterPatterns = listOf(filterAllError)))
                            return TilingAdvisorPhase(cfg, currentState)
                        }

                        // Unlike the ISM case, this retry does not depend on the tiling advisor
                        // being configured.
                        result.collectedMessages.map { it.code }.contains(InsufficientMemoryAllocatorErrorCode) -> {
                            // remove convFe from memory and put new one as a memoryAllocator executable replacement
                            ComponentsHolder.storeComponent(ConvFeComponent(componentName = "convfe-memory-allocator", filterPatterns = listOf(filterAllError)))
                            // increase MemoryAllocator strategy
                            val newNetworks = cfg.networks().map { origNet ->
                                origNet.copy(memoryOptimizer = MemoryOptimizer.THOROUGH).apply { networkName = origNet.networkName }
                            }
                            val newCfg = cfg.copy(networks = newNetworks)
                            // The new phase runs `execute` with a stage other than `AFTER_TILING`,
                            // so it rebuilds `convFeCommandParams` from `newCfg`.
                            return ConvFePhase(newCfg, currentState, ConvFePhaseStage.CONVFE_AFTER_ISMA)
                        }

                        else -> {
                            // Any other failure stores the error text under the "FE" prefix and
                            // ends the run.
                            currentState.failureException = FailureInSubRunningException(errorMessagePrefix, result.errorText())
                            return FinalPhase(cfg, currentState)
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the memory report and the model-insights contents whether or not the run succeeded;
     * model outputs are handled only after success.
     */
    override fun finalizer() {
        val conversionName = cfg.generateConversionName()

        val memReportFileName = "${conversionName}_MemoryReport"
        val srcMemReportFile = Files(currentState.convFeDir.full, "$memReportFileName.json")
        val trgMemReportFile = Files(cfg.output(), "$memReportFileName.json")
        val srcMemReportFileFile = File(srcMemReportFile.full)

        if (srcMemReportFileFile.exists()) {
            val trgMemReportFileFile = File(trgMemReportFile.full)
            srcMemReportFileFile.copyTo(trgMemReportFileFile, overwrite = true)
        }

        val srcModelInsightDir = File(Files(currentState.convFeDir.full, "modelInsights").full)
        if (srcModelInsightDir.exists() && srcModelInsightDir.isDirectory) {
            // `copyRecursively` places the directory's contents directly into the output root and
            // replaces files of the same name.
            srcModelInsightDir.copyRecursively(File(cfg.output()), overwrite = true)
        }

        // `flnModel.pb` is preferred over `<name>.final.um.pb` for the checksum; a successful run
        // with neither file throws.
        if (currentState.convFeSucceeded) {
            val fm2lmDir = File(currentState.convFeDir.file, "$conversionName/serialization")
            val fm2lmFile = File(fm2lmDir, "$conversionName.final.um.pb")
            val modelPbFile = File(fm2lmDir, "flnModel.pb")
            if (modelPbFile.exists()) {
                ConvMain.logger.message(MD5SumMessage(modelPbFile.toMD5()))
            } else if (fm2lmFile.exists()) {
                ConvMain.logger.message(MD5SumMessage(fm2lmFile.toMD5()))
            } else {
                throw RuntimeException("ConvFe output not found in either ${modelPbFile.absolutePath} nor ${fm2lmFile.absolutePath}")
            }

            val dnnParamsFile = File(Files(currentState.convFeDir.full, conversionName, "dnnParams.xml").full)
            // `copyTo` throws if `dnnParams.xml` is missing, so a successful run must have
            // produced it.
            dnnParamsFile.copyTo(File(Files(cfg.output(), "dnnParams.xml").full), overwrite = true)

            // Walks `convFeDir` recursively and flattens every `.pbtxt` file into the output root
            // by name; when two files share a name, the one visited later overwrites the earlier.
            File(Files(currentState.convFeDir.full).full).walk()
                .filter { it.name.endsWith(".pbtxt") }
                .forEach { fileWithPbtxt ->
                    File(Files(cfg.output(), fileWithPbtxt.name).full).let { tgtFileWithPbtxt ->
                        fileWithPbtxt.copyTo(tgtFileWithPbtxt, overwrite = true)
                    }
                }
        }
    }
}

/**
 * Compared against the codes of collected messages; "ISMA" also contains "ISM", which matters for
 * `contains` checks.
 */
const val InsufficientMemoryErrorCode = "ISM"

const val InsufficientMemoryAllocatorErrorCode = "ISMA"

/**
 * Matches only messages whose code equals "ISM" exactly.
 */
val filterInsufficientMemoryError = FilterPattern({ msg ->
    msg.code == InsufficientMemoryErrorCode
}, decision = true)

/**
 * Matches every message of `ERROR` severity, whatever its code.
 */
val filterAllError = FilterPattern({ msg ->
    msg.severity == Severity.ERROR
}, decision = true)

/**
 * Reads the whole file into memory and returns its MD5 digest as lowercase hex.
 */
internal fun File.toMD5(): String {
    val bytes = this.readBytes()
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(bytes)
    return digest.toHex()
}

internal fun ByteArray.toHex(): String {
    // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"), so a
    // 16-byte MD5 digest yields 32 characters.
    return joinToString("") { "%02x".format(it) }
}
