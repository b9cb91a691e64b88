/*
 * Runs as a command-line tool that reads a tiling-data JSON file into parsed networks and can
 * write one visualization JSON per network beside the output file. It then tiles only the networks
 * whose used dynamic memory exceeds the available size, and writes their tiling parameters as
 * JSON. A tiling failure raised as SdspFailException is logged, and the process exits with that
 * error code's return value. The companion runs the same filter-and-tile path without the command
 * line and returns the parameters.
 */
package ta

import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.file
import conversion.TilingParams
import java.io.File
import kotlin.system.exitProcess
import progress.model.ProgressDuration
import sdsplogger.SdspFailException

class TilingAdvisor : LoggerCli("Tiling-Advisor", ProgressDuration.SHORT) {
    val tilingData by option("-t", "--tiling-data",
            help = "network file which is the TilingData.json output of DnnConv")
            .file(mustExist = true, mustBeReadable = true)
    val output by option("-o", "--output",
            help = "output json file to write to")
            .file()
    val vis by option("--vis", help = "produce visualization json files")
            .flag()


    override fun runWithLogger() {
        Logger.logger.debug("CFE component - TilingAdvisor has started conversion")

        val nets = parseJson(tilingData!!)
        // Checked before anything is written, so visualization files and the result never target a
        // missing directory.
        require(output!!.absoluteFile.parentFile.exists()) {
            "Output directory ${output!!.absoluteFile.parent} doesn't exist"
        }


        if (vis) {
            nets.forEach {
                it.net.visulaize2Json(
                        "${output!!.absoluteFile.parent}${File.separator}${it.net.name}_TilingVis.json",
                        it.dynamicMemorySize
                )
            }
        }

        try {
            // Networks that fit are skipped, so the written list may be empty: used 120 with size
            // 100 is tiled, but used 100 with size 100 is not.
            val tileParams = nets
                    .filter { it.dynamicMemoryUsed > it.dynamicMemorySize }
                    .map { tile(it.net, it.net.flnSchedule, it.dynamicMemorySize, it.netConvention) }

            writeResult(output!!, tileParams)

                    } catch (e: SdspFailException) {
                        Logger.logger.error(e.errorCode.code!!, e.message!!)
                        exitProcess(e.errorCode.returnValue)
                    }

            Logger.logger.debug("CFE component - TilingAdvisor finished conversion")
            Logger.progressFinished()
        }

        companion object {
            fun calcTilingParams(inputFile: File): List<TilingParams> {
                val nets = parseJson(inputFile)
                return nets
                        .filter { it.dynamicMemoryUsed > it.dynamicMemorySize }
                        .map { tile(it.net, it.net.flnSchedule, it.dynamicMemorySize, it.netConvention) }
            }
        }
    }
