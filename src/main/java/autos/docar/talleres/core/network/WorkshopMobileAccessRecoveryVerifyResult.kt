/*
 * Holds the outcome of verifying a mobile access recovery, and SerializedName maps snake_case JSON
 * keys such as access_token and manual_review onto camelCase properties.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * accessToken, tokenType, expiresAt, user and deviceId are nullable, so readers must handle their
 * absence.
 */
data class WorkshopMobileAccessRecoveryVerifyResult(
    val recovered: Boolean,
    @SerializedName("manual_review") val manualReview: Boolean,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val user: UserData? = null,
    @SerializedName("device_id") val deviceId: Long? = null,
    @SerializedName("registration_required") val registrationRequired: Boolean = false,
    val message: String = "",
)
