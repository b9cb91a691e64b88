package executable

import conversion.ComponentDescription
import graph.NnEdge
import graph.NnGraph
import kgraph.KGraphReplacerException
import kgraph.replacer.Replacer
import sdsplogger.ErrorCode
import sdsplogger.SdspFailException
import uni.model.model.uni.layer.UniLayer
import uni_extensions.logging.ReplacerException

/**
 * Converts a replacer for NnGraph into a Component
 */
class NnGraphReplacerExecutor<E : ComponentDescription> (
    desc: E,
    /**
     * The component is constructed using the actual replacer
     */
    val replacer: (nnGraph: NnGraph) -> Replacer<UniLayer, NnEdge, NnGraph>
) : NnGraphComponentExecutor<E>(desc) {
    /**
     * Call the replace method of the provided [replacer],
     * and verifies that it produces a valid graph.
     * @return the new graph
     */
    override fun execute(source: NnGraph): NnGraph {
        try {
            // The replacer is built fresh for each source graph, and its result is cast back to
            // NnGraph.
            val graph = replacer(source).replace() as NnGraph
            // A graph with recorded errors is never returned; it fails with error code 1 and the
            // problem list as the message.
            if (graph.problems.hasErrors()) {
                throw SdspFailException(ErrorCode.of(1, null), graph.problems.toString())
            }
            return graph
        } catch (e: KGraphReplacerException) {
            // Keeps the failing graph and the original cause; the !! expects the exception to
            // carry a message.
            throw ReplacerException(e.message!!, e.failingGraph as NnGraph, e.cause)
        }
    }
}
