// Stand-in for the outside uni_extensions library: layer and graph metadata kept in extendedAttr and graph metadata.
package uni_extensions

import uni.model.model.Property
import uni.model.model.uni.layer.UniLayer
import uni_extensions.common.FeSerializationInfo

object ExtendedProperties {
    /** Graph metadata key: "true" once the batch axis is gone from the graph's shapes. */
    const val batchRemovedStr = "batchRemoved"
    /** The memory layout a placeholder's tensor really has. */
    val theActualSerializationInfo = Property<FeSerializationInfo, UniLayer>("actualSerializationInfo")
}
