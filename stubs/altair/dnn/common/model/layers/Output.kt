// Stand-in for the outside altair network-model library: the output layer's fixed names.
package altair.dnn.common.model.layers

object Output {
    /** The name of the output layer that gathers the network's outputs (the sync output). */
    fun OUTPUT_SYNC_NAME() = "output_sync"

    /** The ordinal of the sync output, which no network output takes. */
    fun OUTPUT_SYNC_ORDINAL() = -1
}
