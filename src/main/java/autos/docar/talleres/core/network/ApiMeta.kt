/*
 * Response metadata whose snake_case JSON keys map to camelCase properties through SerializedName.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class ApiMeta(
    @SerializedName("api_version")
    val apiVersion: String,
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("server_time")
    val serverTime: String,
)
