package executable

import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent
import graph.NnGraph
import dorsaTo.DorsaTo
import dorsaTo.NnUtils
import dorsaTo.nnToUniModel
import uni.model.model.UniModel

class WriteNnGraph(
        cfg: TaskConvertNetConfig
) : WriteUniModel<NnGraph>(cfg, FeComponent.NnGraph__UniModelFile, Cast.nnGraph) {
    /**
     * The graph is wrapped as an DorsaTo and converted for WriteUniModel to write.
     */
    override fun NnGraph.toUniModel(): UniModel =
            NnUtils.nnToUniModel(DorsaTo(this))

}
