/*
 * Message codes; error objects use a constant's name as their code string.
 */
package dorsaTo

enum class MsgCode {
    CV_FAIL,
    GC_FAIL,
    LR_FAIL,
    UMC_FAIL,
    MISS_ARG,
    QWARN,
    SC_LAYER_ERROR,
    }
