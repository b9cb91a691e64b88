/*
 * Writes the argument JSON for the packer, then runs the packer component over the back-end temp
 * directory. execute builds ArgsConvFe from the first graph of the current model and from file
 * paths under the front-end temp directory, writes it as pretty-printed JSON, and runs the stored
 * component with the configured output and an "input" parameter. Before the run the component must
 * be executable, and afterwards packerOut.zip must exist in the output location. A nonzero exit is
 * recorded rather than thrown, and control always passes to FinalPhase.
 */
package sdsp.app.state.machine

import java.io.File

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import sdsp.app.ConvMainCfg
import sdsp.app.component.CommandParams
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.errorText
import sdsp.app.logging.FailureInSubRunningException
import sdsp.app.utils.Files
import sdsp.app.utils.VersionsManager

import sdsplogger.progress.AnalysedOutput

class PackerPhase(override val cfg: ConvMainCfg, override val currentState: CurrentState) : ConverterPhase(cfg, currentState) {

    override val errorMessagePrefix = "PA"
    override val componentName = "converter-packer"
    override val tempOutputDir = Files(cfg.output(),"temp").file

    companion object {
        // TODO should come from the component
        val argsDnnConv = Files("dspConvOut", "args_dnnconv.json")
        val argsDspConv = Files("dspConvOut", "args_dspconv.json")
        val argsCfgConv = Files("cfgConvOut", "args_cfgconv.json")
        val argsOptConv = Files("cfgConvOut", "args_optconv.json")

        /**
         * Resolves to <back-end temp dir>/<conversion name>/temp, the same folder that finalizer
         * deletes.
         */
        fun getConvBeTempInner(cfg: ConvMainCfg) = Files(getTempConvBeDirName(cfg).file, cfg.generateConversionName(), "temp")
    }

    override val preValidators = listOf<Validator>(AssertExecutable(this))
    override val postValidators = listOf(
        Validator.assert("Missing ConverterPacker output in output location") {
            val out = Files(cfg.output(),"packerOut.zip").file
            out.exists()
        })

    /**
     * Needs currentState.uniModel to be set by an earlier phase, otherwise the !! throws. Only the
     * first graph's id and name reach the arguments.
     */
    private fun generateArgsConvFeFile(pathFile: String) {
        // only the first graph of the model is used
        val innerUniMod = currentState.uniModel!!

        val convFeArgsObject = ArgsConvFe(
            //TODO: change it to take main graph id
            networkId = innerUniMod.uniGraphs.first().id,
            dnnParams = Files(getTempConvFeDirName(cfg).full, cfg.generateConversionName(), cfg.generateConversionName(),"dnnParams.xml").full,
            description = VersionsManager.sdspconvSuppliedVersion.replace(" ", "_"),
            dnnParamsSchema = Files(getTempConvFeDirName(cfg).full, cfg.generateConversionName(), cfg.generateConversionName(),"dnnParams.xsd").full,

            networkName = innerUniMod.uniGraphs.first().name,
            converterVersion = VersionsManager.sdspconvSuppliedVersion.replace(" ", "_"),
            releaseVersion = VersionsManager.sdspconvSuppliedVersion.replace(" ", "_")
        )

        // With explicitNulls off, null properties are left out of the JSON rather than written as
        // null. "\n\r" is appended after the object.
        File(pathFile).writeText(Json {
            prettyPrint = true
            isLenient = true
            explicitNulls = false
        }.encodeToString<ArgsConvFe>(convFeArgsObject) + "\n\r")
    }

    override fun execute(): AnalysedOutput {
        // The args file is placed inside the inner back-end temp directory, which is also passed
        // below as the packer's input.
        val filePath = Files(getConvBeTempInner(cfg).full, argsDnnConv.full).absolute

        generateArgsConvFeFile(filePath)
        val params = CommandParams(
            output = Files(cfg.output()),
            cfg = cfg,
            extraParams = mapOf( "input" to  (getConvBeTempInner(cfg).absolute) )
        )
        // The component's result is returned unchanged, and nextPhase reads its exitValue.
        return ComponentsHolder.get(componentName).run(params)
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase {
        // The failure is only stored here, prefixed with "PA". FinalPhase's finalizer throws it
        // after temp cleanup.
        if (result.exitValue != 0) {
            currentState.failureException = FailureInSubRunningException(errorMessagePrefix, result.errorText())
        }

        return FinalPhase(cfg,
                currentState)
    }

    override fun finalizer() {
        // Rebuilds the getConvBeTempInner path, so the inner temp folder that held the args file
        // is removed whether or not the run succeeded.
        val packer_dir = File(Files(getTempConvBeDirName(cfg).full, cfg.generateConversionName()).full)
        val packer_temp_folder = File(Files(packer_dir, "temp").full)
        packer_temp_folder.deleteRecursively()
    }

}
