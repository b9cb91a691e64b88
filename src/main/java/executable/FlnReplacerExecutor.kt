/*
 * Pipeline step that passes the FlnNet from the previous step through the FlnReplacer and returns
 * the replaced net, so both its input and output format are FlnNet. At MAX validation it first
 * cross-checks DSP advisors on the unreplaced net. It compares the FlnNetDspAdvisor with the
 * NewNetDspAdvisor, then compares that advisor with a KNetAdvisor. The KNetAdvisor is built from
 * an NnGraph made via LayerNet, UniModel and DorsaTo.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.FlnNetDspAdvisor
import altair.dnn.common.model.net.NewNetDspAdvisor
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.net.replace.flnreplacer.FlnReplacer

import conversion.Component
import conversion.ComponentDescription
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.ValidationLevel

import dsp.KNetAdvisor
import dsp.NetAdvisor

import dorsaTo.DorsaTo

import sdsplogger.orFail

class FlnReplacerExecutor(
    desc: ComponentDescription,
    val cfg: TaskConvertNetConfig,
    val replacer: FlnReplacer
) : Component(desc) {

    override fun execute(previousStep: SuccessfulResult): Result {
        val net = previousStep.value
        return if (net is FlnNet) {
            // The checks run only at MAX level or above, and before replacement, so any mismatch
            // refers to this step's input.
            if (cfg.validationLevel() >= ValidationLevel.MAX){
                compareDspAdvise(net)
            }
            // A null from replace becomes a NullPointerException here rather than a null result.
            SuccessfulResult(replacer.replace(net)!!)
            
        } else
            throw RuntimeException("Internal error - ${desc} called without FlnNet")
    }
    
    private fun compareDspAdvise(flnNet: FlnNet) {
        val old = FlnNetDspAdvisor(flnNet)
        val second = NewNetDspAdvisor(flnNet)
        NetAdvisor.compare(old, second).apply {
            // orFail receives whether the comparison found no differences, and the message lists
            // each difference on its own line.
            orFail(isEmpty()) {
                "SECOND DSP ADVISOR IS WRONG before $desc.\n" +
                        joinToString("\n")
            }
        }
        val layerNet = UniGraphBuilder.flnNetToLayerNet(flnNet)
        val uniModel = UniGraphBuilder.layerNetToUniModel(layerNet, 0, false, emptyMap(), emptyMap())
        // Only the first NnGraph produced by DorsaTo feeds the KNetAdvisor.
        val nnGraph = DorsaTo(uniModel!!).nnGraphs.first()
        val newAdvisor = KNetAdvisor(nnGraph)
        compareDspAdviseDefault(second, newAdvisor)
    }

    private fun compareDspAdviseDefault(second: NewNetDspAdvisor, newAdvisor: KNetAdvisor) {
        val jFlnDescMem = second.jFlnDescMem
        // Memory info is computed from the second advisor's jFlnDescMem, so both advisors describe
        // the same memory before comparing.
        newAdvisor.calcMemInfoSafe(jFlnDescMem)
        val comparisans = NetAdvisor.compare(second, newAdvisor)
        // Messages starting with "WARN" are only printed; any other message fails the check.
        val (warn, error) = comparisans.partition { it.startsWith("WARN") }
        orFail(error.isEmpty()) {
            "KOTLIN DSP ADVISOR IS WRONG before $desc.\n" +
                    comparisans.joinToString("\n")
        }
        if (warn.isNotEmpty()) {
            println("WARNINGS:\n" + warn.joinToString("\n"))
        }
    }

    override fun sourceFormat(): Format = Format.FlnNet

    override fun targetFormat(): Format = Format.FlnNet
}
