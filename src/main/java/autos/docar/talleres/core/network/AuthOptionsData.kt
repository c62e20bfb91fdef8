/*
 * Sign-in options from the server: whether Google, email-code and password login are enabled, plus
 * the Google client id.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class AuthOptionsData(

    @SerializedName("google_enabled")

    val googleEnabled: Boolean,

    @SerializedName("google_client_id")

    val googleClientId: String,

    @SerializedName("email_code_enabled")

    val emailCodeEnabled: Boolean,

    @SerializedName("password_login_enabled")

    val passwordLoginEnabled: Boolean,

)
