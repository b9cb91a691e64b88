/*
 * Shared codes: a numeric exit status and an unsupported-model error tag.
 */
package parser.parser_dnn_to_dsp

class SystemExitCode {
    companion object {
        val EXIT_CODE_ARGUMENTS_ISSUE: Int = 1
        val ERROR_CODE_MODEL_NOT_SUPPORTED: String = "MNS"
    }
}
