/*
 * Bundles a challenge id and code with the account name, password and device details into one
 * request body; Gson writes each annotated field under its snake_case key.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class EmailCodeVerifyRequest(
    @SerializedName("challenge_id") val challengeId: String,
    val code: String,
    val name: String,
    val password: String,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String
)
