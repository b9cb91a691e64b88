/*
 * Process exit codes for the graph rewriter; its one failure value is 101.
 */
package dorsaTo

enum class GRExitCode(val exitCode: Int) {
    GRAPH_REWRITER_FAILURE(101),
}
