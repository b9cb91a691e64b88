// Stand-in for the outside uni_extensions library: a network's name and memory kept as JSON in its
// graph's metadata (NET_INFO, ALLOC_INFO).
package uni_extensions.layers

import com.google.gson.Gson
import execution_model.NetInfo
import graph.NnGraph
import uni_extensions.common.allocation.NetAllocationInfo

object UniGraphUtils {
    private const val NET_INFO = "NET_INFO"
    private const val ALLOC_INFO = "ALLOC_INFO"
    private val gson = Gson()

    /** The metadata entry of [info]: {"name", "networkId", "axisConvention"}. */
    fun setNetInfo(info: NetInfo) = NET_INFO to gson.toJson(info)

    /** The metadata entry of [info]: {"memory", ..., "coefficientsStartAddress", "coefficientsSize"}. */
    fun setAllocationInfo(info: NetAllocationInfo) = ALLOC_INFO to gson.toJson(info)

    fun getNetInfo(g: NnGraph): NetInfo? = g.gid.metadata[NET_INFO]?.let { gson.fromJson(it, NetInfo::class.java) }
    fun getAllocationInfo(g: NnGraph): NetAllocationInfo? = g.gid.metadata[ALLOC_INFO]?.let { gson.fromJson(it, NetAllocationInfo::class.java) }
}
