/*
 * Serializable data record of seven string fields, five of which use spaced serialized keys
 * through SerialName.
 */
package sdsp.app.state.machine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * dnnParams and dnnParamsSchema have no SerialName, so they serialize under their property names;
 * no field has a default, so decoding requires all seven.
 */
@Serializable
data class ArgsConvFe(
    @SerialName("Network ID")
    val networkId: String,
    val dnnParams: String,
    @SerialName("Description")
    val description: String,
    val dnnParamsSchema: String,
    @SerialName("Network Name")
    val networkName: String,
    @SerialName("Converter version")
    val converterVersion: String,
    @SerialName("Release version")
    val releaseVersion: String
) {
}
