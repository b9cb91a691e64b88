/*
 * Writes a scheduled net to a UniModel file. It reuses the same net-to-model conversion as the
 * NnGraph component, so both outputs describe one model.
 */
package executable

import altair.dnn.convert.mem.allocation.NetWithScheduling
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent
import uni.model.model.UniModel

class NetWithScheduling_to_UniModelFile(
    cfg: TaskConvertNetConfig
) : WriteUniModel<NetWithScheduling>(
    cfg,
    FeComponent.NetWithScheduling__UniModelFile,
    Cast.netWithScheduling
) {
    override fun NetWithScheduling.toUniModel(): UniModel = NetWithScheduling_to_NnGraph.netWithSchedulingToUniModel(this)
}
