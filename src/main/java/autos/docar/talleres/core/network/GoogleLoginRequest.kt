/*
 * Google sign-in body: the challenge id and Google's ID token, plus the same snake_case device
 * fields as password login.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("id_token") val idToken: String,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String,
)
