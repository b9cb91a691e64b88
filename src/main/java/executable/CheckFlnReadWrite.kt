/*
 * An FlnNet replacer that, above STANDARD validation, saves the net as a uni protobuf file in the
 * output directory. It then checks that the file opens as a graph and reads back as an equal net.
 * The net itself is passed on unchanged.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.util.NetComparator
import altair.dnn.convert.main.FlnNetBuilder
import altair.dnn.convert.net.replace.flnreplacer.FlnReplacer

import conversion.TaskConvertNetConfig
import conversion.ValidationLevel

import k_common.FileTools

import sdsplogger.SdspFailException
import sdsplogger.orFail

import uni_extensions.common.ExitCodes
import uni_extensions.logging.ConvUnexpected
import uni_extensions.logging.FlnConvError

class CheckFlnReadWrite(val cfg: TaskConvertNetConfig) : FlnReplacer {
    override fun replace(flnNet: FlnNet): FlnNet {
        if (cfg.validationLevel() > ValidationLevel.STANDARD) {
            // The name combines the net's name with a suffix. The save, the path below and the
            // reload all use it.
            val fileNameWithoutExtension = flnNet.name() + "_fln_net_without_schedule"

            FlnNetBuilder.saveUniPb(flnNet, cfg.outputDir(), fileNameWithoutExtension, false)
            val filePath = FileTools.join(
                cfg.outputDir(),
                "$fileNameWithoutExtension.um.pb"
            )

            try {
                // Only ConvUnexpected becomes an SdspFailException with the FlnModelError exit
                // code. Any other exception propagates as it is.
                ConvFe.loadGraphDef(filePath.path, 0) //check it opens without errors
            } catch (e: ConvUnexpected) {
                throw SdspFailException(ExitCodes.FlnModelError, "Failed to read FlnNet as NnGraph", e)
            }

            val writtenNet = FlnNetBuilder.loadUniPb(cfg.outputDir(), fileNameWithoutExtension, false)
            // The quiet comparator runs first. Only on a mismatch does the verbose one run again,
            // so its output reports the differences, and its result is passed to orFail with an
            // FlnConvError.
            if (!FlnNet.compareNets(flnNet, writtenNet, NetComparator.QuietComparator())) {
                FlnNet
                    .compareNets(flnNet, writtenNet, NetComparator.VerboseComparator())
                    .orFail(FlnConvError { "Failed to read or write FlnNet correctly" })
            }
        }
        // Reached at the STANDARD level and below without any file work.
        return flnNet
    }
}
