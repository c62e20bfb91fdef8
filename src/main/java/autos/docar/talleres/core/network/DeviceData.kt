/*
 * Describes one device; Gson maps the JSON key app_version onto appVersion.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class DeviceData(
    val id: Long,
    val name: String,
    val uuid: String,
    @SerializedName("app_version") val appVersion: String
)
