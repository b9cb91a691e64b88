// Stand-in for the outside altair DNN-parameters library: where a tensor lies in L2.
package altair.dnn.common.api.dnn_params

import execution_model.RuntimeTensorTableEntryLike
import execution_model.TensorTableEntry

object DnnParamsUtils {
    /** The tensor's address: in dynamic memory, or for a constant in static memory. */
    fun l2Offset(entry: TensorTableEntry): Long =
        (if (entry is RuntimeTensorTableEntryLike) entry.dynamicMemoryAddress else entry.staticMemoryAddress).toLong()
}
