/*
 * Component that converts an FlnNet handed over by the previous step into an NnGraph, declaring
 * those two as its formats.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.fe.FeComponent

class FlnNet_to_NnGraph(desc: FeComponent) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult): Result {
        val net = previousStep.value
        // A value of any other type throws instead of returning a failed Result, halting the
        // chain.
        return if (net is FlnNet) {
            SuccessfulResult(net.toNnGraph())
        } else {
            throw RuntimeException("Internal error - Validator called without FlnNet")
        }
    }

    override fun sourceFormat(): Format {
        return Format.FlnNet
    }

    override fun targetFormat(): Format {
        return Format.NnGraph
    }
}
