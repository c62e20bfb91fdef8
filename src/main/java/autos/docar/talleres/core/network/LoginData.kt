package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The session token that every signed-in call sends as "Bearer <token>".
 */
data class LoginData(
    @SerializedName("access_token") val accessToken: String,
)
