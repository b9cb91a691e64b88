/*
 * Runs the final link that combines converted networks into one multinet and turns the outcome
 * into a passed or failed ExecutionResult. exec takes the CombineTask and builds a
 * MultiHandlerUniModel from it. It then writes tiling JSON, checks memory, saves the model, writes
 * memory reports and DNN params, and deletes the handler's root paths. A sub-logger is set at the
 * start and finished on every return path.
 */
package executable.tasks.multi

import altair.dnn.common.api.dnnparams.DnnParamsWriter
import altair.dnn.common.serialization.builder.FlnModelTilingDataExport

import conversion.ExecutionResult
import conversion.FailedResult
import conversion.PassedExecution

import message.Severity

import sdsplogger.SdspFailException

import uni_extensions.common.ExitCodes
import uni_extensions.logging.Logger

class LinkerDriver(private val multiNetTask: MultiNetTask) {

    fun exec(): ExecutionResult {
        val task = multiNetTask.getCombineTask()

        val actionName = "combine task"
        try {
            // Set before any work so that messages from the steps below go to this task's
            // sub-logger.
            Logger.setSubLogger(multiNetTask.loggerId())
            val cfg = MultiHandlerCfg(
                task.totalMemSize,
                task.reservedMemory,
                task.suffix,
                task.multinetDirName,
                task.multinetPath
            )
            // The handler's tilingData, dnnParams, resultDir and rootPaths feed every later step.
            val uniHandler = MultiHandlerUniModel(
                cfg,
                task.convertedDir,
                task.networkConfigs,
                task.outputDir,
                task.inputPersistency,
                task.multiNetCfgMap,
                task.reportMemoryUnit,
            )

            FlnModelTilingDataExport.writeJson(
                uniHandler.tilingData,
                task.outputDir,
                cfg.multinetDirName
            )
            // The memory check runs before saving, so a failure here throws before the final model
            // is written, though the tiling JSON already exists.
            uniHandler.validateAvailableMemory()
            uniHandler.saveFinalModel()

            val memoryReport = uniHandler.memoryReport()
            memoryReport.writeMultiAndDeleteSingleReports()
            if (Logger.isEnabled(Severity.DEBUG)) {
                memoryReport.writeMultiAndDeleteSingleReportsCsv()
            }

            val dnnParamsWriter = DnnParamsWriter(
                uniHandler.dnnParams,
                uniHandler.resultDir,
                cfg.suffix
            )
            dnnParamsWriter.write()

            // Delete the handler's root paths
            for (path in uniHandler.rootPaths()) {
                // Reached only when every write above succeeded; an earlier exception leaves these
                // paths on disk.
                path.deleteRecursively()
            }

            Logger.finishCurrent()
            return PassedExecution(actionName, task.multinetPath)
        } catch (e: SdspFailException) {
            Logger.finishCurrent()
            val message =
                "ConvFe error (${e.errorCode.code} on '${task.multinetPath}': ${e.message} "
            return FailedResult(actionName, e.errorCode, message, e.cause)
        } catch (e: Exception) {
            Logger.finishCurrent()
            return FailedResult(
                actionName,
                ExitCodes.LinkerError,
                "Caught exception while linking multinet '${task.multinetPath}': ${e.message}",
                e
            )
        }
    }

}
