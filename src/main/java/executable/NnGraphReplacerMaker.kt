/*
 * Turns a replacer factory into a component maker. Invoking the maker with a task config yields an
 * NnGraphReplacerExecutor that wraps the same factory, and the config itself is not used.
 */
package executable

import conversion.Component
import conversion.ComponentDescription
import conversion.ComponentMaker
import conversion.TaskConfig
import graph.NnEdge
import graph.NnGraph
import kgraph.replacer.Replacer
import uni.model.model.uni.layer.UniLayer

class NnGraphReplacerMaker<E : ComponentDescription> (
    desc: E,
    val replacer: (nnGraph: NnGraph) -> Replacer<UniLayer, NnEdge, NnGraph>
) : ComponentMaker<E>(desc) {
    override fun invoke(cfg: TaskConfig): Component = NnGraphReplacerExecutor(desc, replacer)
}
