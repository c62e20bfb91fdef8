/*
 * Confirms recovery with the challenge id and the code from the recovery result, sending again the
 * same identity, reason and device fields as the first request.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopMobileAccessRecoveryVerifyRequest(
    @SerializedName("challenge_id") val challengeId: String,
    val code: String,
    val email: String,
    @SerializedName("business_vat") val businessVat: String,
    @SerializedName("primary_phone") val primaryPhone: String,
    val reason: String,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("os_version") val osVersion: String,
)
