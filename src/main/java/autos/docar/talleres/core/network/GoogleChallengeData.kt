package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * A one-time challenge for Google sign-in; Google's ID token must carry its nonce.
 */
data class GoogleChallengeData(
    @SerializedName("challenge_id") val challengeId: String,
    val nonce: String,
)
