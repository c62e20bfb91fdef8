/*
 * Loads a workshop's fiscal profile from the server, changes it, and publishes the result to the
 * screen as FiscalUiState on a StateFlow, with one-time events sent through a channel. Each
 * network call reads the current bearer token and reads it again after each await. A result is
 * applied only if the token has not changed in between. Every call except load also requires the
 * token's hash to match boundSession, which is set when a load succeeds, so load must run before
 * any change is sent. The flags busy, documentBusy and balanceBusy are shared as one guard: load,
 * refreshBalance and mutate each return at once while any of them is set.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.FiscalFileLimit
import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.core.network.FiscalTaxUpload
import autos.docar.talleres.core.network.fiscalFileNameAllowed
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class FiscalViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Hash of the authorization header used for the last successful load. While it is null, every
     * auth(bound = true) call fails, because session() never returns null.
     */
    private var boundSession: String? = null
    // Internal for the payload builders in SavePayload.kt and RequestIssuerPayload.kt.
    internal val mutable = MutableStateFlow(FiscalUiState())
    val state: StateFlow<FiscalUiState> = mutable.asStateFlow()
    /**
     * Buffered so that result() can post from a coroutine without suspending; trySend drops the
     * event instead of waiting if the buffer is full.
     */
    private val eventChannel = Channel<FiscalEvent>(Channel.BUFFERED)
    /** Each told once: AuthError when the server answers 401. */
    val events: Flow<FiscalEvent> = eventChannel.receiveAsFlow()
    private val tokens = SecureTokenStore(app)

    // Hex SHA-256 of the authorization header, used to tie the loaded profile to the account.
    private fun session(auth: String) =
        MessageDigest.getInstance("SHA-256").digest(auth.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Reads the stored token again on every call, so comparing two auth() results taken before and
     * after a network await shows whether the account changed. With bound = true it also requires
     * the token to hash to boundSession.
     */
    private fun auth(bound: Boolean = false): String {
        val bearer = tokens.read()
            ?.let { "Bearer $it" }
            ?: error("Ingresa nuevamente para consultar tus datos fiscales.")
        if (bound && boundSession != session(bearer))
            error("Cambió la cuenta de este teléfono. Actualiza el expediente antes de enviar datos fiscales.")
        return bearer
    }

    /**
     * Takes the envelope from the success body or, failing that, parses it from the error body so
     * that a server message can be shown. A missing or unparsable error body leaves envelope null
     * and the generic message is used. The returned profile always comes from the success body.
     */
    private fun result(response: retrofit2.Response<ApiEnvelope<FiscalProfile>>): FiscalProfile {
        val envelope = response.body() ?: response.errorBody()?.use { body ->
            runCatching { ApiClient.gson.fromJson(body.string(), ApiEnvelope::class.java) }.getOrNull()
        }
        // A 401 sends AuthError and still throws below, so the screen gets both the event and the
        // error text.
        if (response.code() == 401) eventChannel.trySend(FiscalEvent.AuthError)
        if (!response.isSuccessful || envelope?.success != true)
            error(
                if (response.code() == 404) "Esta versión del servidor aún no habilita la carga fiscal. No se enviaron archivos."
                else envelope?.error?.message
                    ?: "No se pudo completar la operación. Actualiza para consultar el resultado; tus archivos no se conservarán en el teléfono."
            )
        return checkNotNull(response.body()?.data) { "El servidor no devolvió el expediente fiscal." }
    }

    /**
     * Fetches the profile with an unbound token, because this is the call that sets boundSession.
     * The generation counter goes up only when a new profile is stored.
     */
    fun load() {
        if (mutable.value.busy || mutable.value.documentBusy || mutable.value.balanceBusy) return
        mutable.update { it.copy(busy = true, error = null, message = null) }
        viewModelScope.launch {
            var refresh = false
            try {
                val auth = auth()
                val profile = result(ApiClient.service.fiscalGet(auth))
                // A token that changed during the fetch throws here before binding, so the profile
                // for one account is never bound to another.
                check(auth == auth()) { "Cambió la cuenta. Actualiza el expediente." }
                boundSession = session(auth)
                refresh = profile.configured && profile.timbres?.available == true
                mutable.update { it.copy(profile = profile, generation = it.generation + 1) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                mutable.update { it.copy(error = e.message) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
            // Runs after finally has cleared busy, because refreshBalance returns immediately
            // while busy is true.
            if (refresh) refreshBalance()
        }
    }

    /**
     * Only a configured profile with available timbres is refreshed. The issuer in the answer must
     * match the companyId and rfc of the profile read at the start. Only revision and timbres are
     * replaced, on whatever profile is current at the time of the update.
     */
    fun refreshBalance() {
        if (mutable.value.busy || mutable.value.documentBusy || mutable.value.balanceBusy) return
        val initial = mutable.value.profile ?: return
        if (!initial.configured || initial.timbres?.available != true) return
        mutable.update { it.copy(balanceBusy = true, balanceError = null) }
        viewModelScope.launch {
            try {
                val auth = auth(bound = true)
                // JSON sent as text/plain, the same encoding that mutate and uploadTaxDocument
                // use.
                val body = ApiClient.gson.toJson(mapOf("revision" to initial.revision))
                    .toRequestBody("text/plain; charset=utf-8".toMediaType())
                val response = ApiClient.fiscalProviderService.fiscalBalance(auth, body)
                check(auth == auth(bound = true)) { "Cambió la cuenta. Actualiza el expediente." }
                val envelope = response.body()
                // The error text comes only from the error body, so a 2xx reply with success false
                // falls back to the generic message.
                if (!response.isSuccessful || envelope?.success != true) error(fiscalDocumentError(response))
                val balance = checkNotNull(envelope.data) { "No se recibió el saldo del proveedor." }
                val current = checkNotNull(balance.timbres) { "No se recibió el saldo del emisor." }
                check(current.companyId == initial.companyId && current.rfc == initial.rfc) {
                    "El emisor cambió. Actualiza el expediente."
                }
                mutable.update {
                    it.copy(
                        profile = it.profile?.copy(revision = balance.revision, timbres = current)
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                mutable.update {
                    it.copy(balanceError = e.message ?: "No se pudo actualizar el saldo.")
                }
            } finally {
                mutable.update { it.copy(balanceBusy = false) }
            }
        }
    }

    /**
     * The action strings passed to mutate choose the endpoint and the success notice there.
     */
    fun save(form: FiscalForm) = mutate("save") { savePayload(form) }

    fun requestIssuer(form: FiscalForm, reason: String) = mutate("issuer_request") { requestIssuerPayload(form, reason) }

    /**
     * Only "activate" and "cancel" pass. For example, "cancel" becomes "issuer_cancel", and mutate
     * strips the prefix back off to send "cancel" to fiscalIssuerAction.
     */
    fun issuerAction(action: String) {
        if (action !in listOf("activate", "cancel")) return
        mutate("issuer_$action") {
            val transition = mutable.value.profile?.transition
                ?: error("Actualiza la solicitud.")
            // Uses the pending transition's own revision, not the profile revision, and fails if
            // the transition has none.
            mapOf("revision" to (transition.revision ?: error("Actualiza la solicitud.")), "consent" to true)
        }
    }

    /**
     * The lambda runs inside mutate's coroutine, after the first token check, so both files are
     * read on the IO dispatcher before the body is built.
     */
    fun upload(cer: Uri, key: Uri, password: String, replace: Boolean) = mutate("upload") {
        val revision = mutable.value.profile?.revision ?: error("Actualiza los datos fiscales.")
        mapOf(
            "revision" to revision,
            "cer" to read(cer, "cer"),
            "key" to read(key, "key"),
            "password" to password,
            "replace" to replace
        )
    }

    /**
     * Not named in mutate's when, so it falls to the else branch, which calls fiscalCheck.
     */
    fun check() = mutate("check") {
        val revision = mutable.value.profile?.revision ?: error("Actualiza los datos fiscales.")
        mapOf("revision" to revision)
    }

    fun provider() = mutate("provider") {
        val revision = mutable.value.profile?.revision ?: error("Actualiza los datos fiscales.")
        mapOf("revision" to revision, "consent" to true)
    }

    /**
     * Set by the caller around document transfers. uploadTaxDocument and downloadTaxDocument do
     * not set it themselves, but while it is true, load, refreshBalance and mutate do nothing.
     */
    fun documentBusy(busy: Boolean) {
        mutable.update { it.copy(documentBusy = busy) }
    }

    /**
     * Runs in the caller's scope and throws to the caller instead of writing an error into state.
     * The PDF is read and Base64-encoded on IO. A result is accepted only if the server echoes the
     * local sha256 and returns an uploadToken of exactly 64 lowercase hex characters.
     */
    suspend fun uploadTaxDocument(
        requestId: String,
        pdf: LocalCustomerTaxPdf,
        suggestion: WorkshopTaxSuggestion
    ): FiscalTaxUpload {
        val auth = auth(bound = true)
        val content = withContext(Dispatchers.IO) { Base64.encodeToString(pdf.file.readBytes(), Base64.NO_WRAP) }
        check(auth == auth(bound = true)) { "Cambió la cuenta. No se envió el PDF." }
        val body = ApiClient.gson.toJson(
            mapOf(
                "filename" to pdf.filename,
                "content_b64" to content,
                "detected_rfc" to suggestion.rfc,
                "detected_regimes" to suggestion.regimes
            )
        ).toRequestBody("text/plain; charset=utf-8".toMediaType())
        val response = ApiClient.service.fiscalTaxUpload(auth, requestId, body)
        check(auth == auth(bound = true)) { "Cambió la cuenta. Actualiza el expediente." }
        if (!response.isSuccessful || response.body()?.success != true) error(fiscalDocumentError(response))
        val uploaded = checkNotNull(response.body()?.data) { "No se confirmó la carga del PDF." }
        check(uploaded.sha256 == pdf.sha256 && uploaded.uploadToken.matches(Regex("[a-f0-9]{64}"))) {
            "No se confirmó el PDF recibido. Reintenta la misma solicitud."
        }
        return uploaded
    }

    /**
     * Needs a taxDocument already present in the profile, whose filename and sha256 are passed
     * with the byte stream to saveCustomerTaxPdf.
     */
    suspend fun downloadTaxDocument(): File {
        val auth = auth(bound = true)
        val document = checkNotNull(mutable.value.profile?.taxDocument) {
            "Tu taller no tiene una constancia guardada."
        }
        val response = ApiClient.service.fiscalTaxDownload(auth)
        if (!response.isSuccessful) {
            response.body()?.close()
            error("No se pudo descargar la constancia privada.")
        }
        val body = checkNotNull(response.body()) { "No se recibió la constancia." }
        val saved = saveCustomerTaxPdf(
            getApplication(),
            document.filename,
            body.byteStream(),
            document.sha256
        )
        // If the account changed while the file was being saved, the file is deleted before
        // throwing, so nothing downloaded for one account is returned under another.
        if (auth != auth(bound = true)) {
            saved.file.delete()
            error("Cambió la cuenta. Actualiza el expediente.")
        }
        return saved.file
    }

    /**
     * Used when the server's error envelope may not match the profile type. Any failure to read or
     * parse the error body gives the fixed fallback message.
     */
    private fun fiscalDocumentError(response: retrofit2.Response<*>): String =
        response.errorBody()?.use { body ->
            runCatching {
                ApiClient.gson.fromJson(body.string(), ApiEnvelope::class.java)
                    ?.error
                    ?.message
            }.getOrNull()
        } ?: "No se confirmó la operación. Actualiza el expediente e intenta nuevamente."

    /**
     * Shared path for every profile change. It takes the busy guard, builds the body from
     * values(), sends it to the endpoint chosen by action, and stores the returned profile with a
     * notice. On failure it stores the error and tries a bound reload of the profile, ignoring any
     * failure of that reload.
     */
    private fun mutate(action: String, values: suspend () -> Map<String, Any?>) {
        if (mutable.value.busy || mutable.value.documentBusy || mutable.value.balanceBusy) return
        mutable.update { it.copy(busy = true, error = null, message = null) }
        viewModelScope.launch {
            try {
                // The token is captured before values() runs, because values() may take a while
                // reading files, and it is compared again just below.
                val auth = auth(bound = true)
                val body = ApiClient.gson.toJson(values())
                    .toRequestBody("text/plain; charset=utf-8".toMediaType())
                check(auth == auth(bound = true)) {
                    "Cambió la cuenta. No se enviaron los archivos."
                }
                // A fresh id on every call, so a repeated tap sends a new request id rather than
                // reusing the one from before.
                val requestId = UUID.randomUUID().toString()
                // "save" goes to the onboarding endpoint when the current profile has
                // onboardingAvailable, otherwise to fiscalSave. Any action not listed, such as
                // "check", calls fiscalCheck.
                val response = when (action) {
                    "provider" -> ApiClient.fiscalProviderService.fiscalProvider(auth, requestId, body)
                    "upload" -> ApiClient.service.fiscalUpload(auth, requestId, body)
                    "save" -> if (mutable.value.profile?.onboardingAvailable == true) {
                        ApiClient.service.fiscalOnboardingSave(auth, requestId, body)
                    } else ApiClient.service.fiscalSave(auth, requestId, body)
                    "issuer_request" -> ApiClient.service.fiscalIssuerRequest(auth, requestId, body)
                    "issuer_activate", "issuer_cancel" -> {
                        val service = ApiClient.service
                        val transition = mutable.value.profile?.transition
                            ?: error("Actualiza la solicitud.")
                        service.fiscalIssuerAction(
                            auth,
                            requestId,
                            transition.id,
                            action.removePrefix("issuer_"),
                            body
                        )
                    }
                    else -> ApiClient.service.fiscalCheck(auth, requestId, body)
                }
                val profile = result(response)
                check(auth == auth(bound = true)) { "Cambió la cuenta. Actualiza el expediente." }
                val notice = when (action) {
                    "issuer_request" ->
                        "Solicitud enviada a Mecanix. Tu emisor actual no cambió."
                    "issuer_activate" ->
                        "Nuevo emisor activo. Carga su CSD; el historial anterior conserva su RFC y sus saldos."
                    "issuer_cancel" ->
                        "Solicitud cancelada. Tu empresa no cambió."
                    "provider" ->
                        "Resultado actualizado en la compañía de tu taller. El timbrado sigue deshabilitado."
                    "save" -> "Datos guardados en la empresa de tu taller."
                    else -> "Comprobación local correcta. Falta validar con el proveedor; el timbrado sigue deshabilitado."
                }
                // Generation goes up only on success. The reload in the catch block replaces the
                // profile without bumping it.
                mutable.update { it.copy(profile = profile, message = notice, generation = it.generation + 1) }
            } catch (e: Exception) {
                // Lets coroutine cancellation propagate so that the reload below never runs for a
                // cancelled scope.
                if (e is CancellationException) throw e
                mutable.update { it.copy(error = e.message) }
                // Reload the profile so the screen reflects whatever the server kept.
                runCatching { result(ApiClient.service.fiscalGet(auth(bound = true))) }
                    .getOrNull()
                    ?.let { profile -> mutable.update { it.copy(profile = profile) } }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Returns the file as Base64 after three checks: its display name must pass
     * fiscalFileNameAllowed for the suffix, its size must stay within FiscalFileLimit, and it must
     * be at least 100 bytes long.
     */
    private suspend fun read(uri: Uri, suffix: String): String = withContext(Dispatchers.IO) {
        val resolver = getApplication<Application>().contentResolver
        val name = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // A null cursor, a missing row or a null name all give an empty string, and
            // fiscalFileNameAllowed then decides whether that passes.
            if (it.moveToFirst()) it.getString(0).orEmpty() else ""
        }.orEmpty()
        check(fiscalFileNameAllowed(name, suffix)) { "Selecciona un archivo .$suffix." }
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each write, so the buffer never grows past the limit. For
                // example, with 4096 bytes held and a read of 100 more, 4196 is compared with
                // FiscalFileLimit before anything is written.
                check(output.size() + count <= FiscalFileLimit) { "El archivo .$suffix supera los 32 KB." }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        } ?: error("No se pudo leer el archivo .$suffix. Selecciónalo nuevamente.")
        // Anything under 100 bytes is rejected, and so is an empty stream.
        check(bytes.size >= 100) { "El archivo .$suffix está incompleto." }
        try {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            // Wipe the key material once it is encoded.
            bytes.fill(0)
        }
    }
}
