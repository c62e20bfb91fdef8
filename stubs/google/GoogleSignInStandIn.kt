/*
 * Stand-in for Google's sign-in on the device, a sign-in service that can't be had here. It is a
 * Credential Manager provider (androidx.credentials) that the host run's manifest names. Asked
 * for a GetGoogleIdOption, it answers for the device's Google account with an ID token (a JWT
 * signed RS256 with this stand-in's key) for the requested client id and nonce. The backend
 * stand-in checks those tokens against `publicKey`, as a backend checks Google's published keys.
 */
package stubs.google

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    class GoogleAccount(val email: String, val name: String)

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val account = deviceAccount
        executor.execute {
            if (option == null || account == null) {
                callback.onError(NoCredentialException("No hay una cuenta de Google en el dispositivo."))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(account.email)
                    .setDisplayName(account.name)
                    .setIdToken(idToken(option.serverClientId, option.nonce, account))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Solo se emiten tokens de Google.")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The Google account signed in on the device; null: none. */
        @Volatile
        var deviceAccount: GoogleAccount? = GoogleAccount("laura.mendez.taller@gmail.com", "Laura Méndez")
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val publicKey: PublicKey get() = keys.public

        fun idToken(clientId: String, nonce: String?, account: GoogleAccount): String {
            val now = System.currentTimeMillis() / 1000
            val claims = mapOf(
                "iss" to "https://accounts.google.com", "aud" to clientId, "sub" to account.email.hashCode().toString(),
                "email" to account.email, "email_verified" to true, "name" to account.name, "nonce" to nonce,
                "iat" to now, "exp" to now + 3600,
            )
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val signed = encoder.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
                encoder.encodeToString(Gson().toJson(claims).toByteArray())
            val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(signed.toByteArray()) }.sign()
            return signed + "." + encoder.encodeToString(signature)
        }
    }
}
