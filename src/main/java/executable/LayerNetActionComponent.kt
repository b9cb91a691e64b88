/*
 * Pipeline step that runs a LayerNetAction on the LayerNet from the previous step and wraps its
 * output, so input and output are both LayerNet.
 */
package executable

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.model.net.action.LayerNetAction

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent

class LayerNetActionComponent(
    desc: FeComponent,
    val replacer: LayerNetAction,
    val cfg: TaskConvertNetConfig
) : Component(desc) {

    override fun execute(previousStep: SuccessfulResult): Result {
        val net = previousStep.value
        // Any other value type is treated as an internal wiring error and raises a
        // RuntimeException.
        return if (net is LayerNet) {
            SuccessfulResult(replacer.execute(net))
        } else
            throw RuntimeException("Internal error - step LayersReplacers called without a LayerNet")
    }

    override fun sourceFormat(): Format = Format.LayerNet

    override fun targetFormat(): Format = Format.LayerNet
}
