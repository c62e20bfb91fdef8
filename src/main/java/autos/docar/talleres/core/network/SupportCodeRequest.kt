/*
 * Request body that pairs an email with a device UUID, sent as device_uuid.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class SupportCodeRequest(
    val email: String,
    @SerializedName("device_uuid") val deviceUuid: String,
)
