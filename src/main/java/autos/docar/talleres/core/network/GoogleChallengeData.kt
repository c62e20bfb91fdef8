package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * A one-time challenge for Google sign-in.
 */
data class GoogleChallengeData(
    @SerializedName("challenge_id") val challengeId: String,
)
