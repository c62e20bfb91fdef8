package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * sent is true once the code went to the registered e-mail.
 */
data class WorkshopMobileAccessRecoveryResult(
    val sent: Boolean,
    @SerializedName("challenge_id") val challengeId: String,
)
