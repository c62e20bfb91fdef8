package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Password sign-in; device fields use the same snake_case keys as EmailCodeVerifyRequest.
 */
data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String,
)
