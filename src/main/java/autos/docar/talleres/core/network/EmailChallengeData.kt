/*
 * Holds an email challenge that Gson reads from snake_case JSON keys into camelCase properties.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class EmailChallengeData(
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("masked_email") val maskedEmail: String,
    @SerializedName("expires_in") val expiresIn: Int
)
