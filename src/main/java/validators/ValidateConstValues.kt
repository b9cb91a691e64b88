/*
 * Scans every const layer of an NnGraph for NaN or infinite float entries. verifyLegalConstValues
 * produces the findings as messages; requireLegalConstValues and the executor built by asComponent
 * throw SdspFailException on any finding.
 */
package validators

import conversion.Component
import conversion.fe.FeComponent
import executable.NnGraphComponentExecutor
import graph.NnGraph
import sdsplogger.ErrorCode
import sdsplogger.SdspFailException
import uni.model.model.uni.layer.UniLayerConst
import uni_extensions.common.ExitCodes

object ValidateConstValues {
    private val illegalValues =
        arrayOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)

    fun requireLegalConstValues(nnGraph: NnGraph) {
        val verifyLegalConstValues = ValidateConstValues.verifyLegalConstValues(nnGraph)

        if (verifyLegalConstValues.isNotEmpty()) {
            throw SdspFailException(
                ExitCodes.VerificationError,
                "Some consts have invalid values:\n${verifyLegalConstValues.joinToString("\n")}"
            )
        }
    }

    private fun getIllegalConstValues(layer: UniLayerConst): List<Any> {
        // Entries are converted with toFloat and matched against the boxed array, which compares
        // with equals, so NaN matches NaN here, unlike with primitive ==.
        return layer.floatData.filter { f -> illegalValues.contains(f.toFloat()) }
    }

    /**
     * Produces one message per const layer that has at least one illegal entry, so an empty list
     * means the graph passed.
     */
    fun verifyLegalConstValues(graph: NnGraph): List<String> =
        graph.nodes.filterIsInstance<UniLayerConst>()
            .associateWith(::getIllegalConstValues)
            .filterValues { it.isNotEmpty() }
            .map { (layer, value) ->
                "Const layer: $layer in graph: $graph has tensor with illegal values: $value"
            }

    fun asComponent(desc: FeComponent): Component =
        object : NnGraphComponentExecutor<FeComponent>(desc) {
            override fun execute(source: NnGraph): NnGraph {
                val errorsReport = verifyLegalConstValues(source)
                if (errorsReport.isNotEmpty()) {
                    // Unlike requireLegalConstValues, this uses ErrorCode.of(1, null) and the
                    // list's default toString instead of newline-joined messages.
                    throw SdspFailException(
                        ErrorCode.of(1, null),
                        errorsReport.toString()
                    )
                }
                // The graph is passed on unchanged.
                return source
            }
        }
}
