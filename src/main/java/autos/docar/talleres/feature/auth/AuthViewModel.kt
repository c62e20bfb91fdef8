/*
 * Drives the sign-in screens. It checks server health and the offered auth options, restores a
 * stored session, and runs password login, email-code registration, Google login, support-code
 * password reset and workshop access recovery. Each public action checks its input synchronously,
 * then launches a coroutine in viewModelScope that calls the API with a fresh UUID request id and
 * publishes results to one AuthUiState flow. Two-step flows need their request call first: it
 * stores a challenge in the state, plus pending values in private fields, and the matching verify
 * call returns silently without that challenge. A successful sign-in saves the token and hands off
 * to loadProfile, which replaces the whole state.
 */
package autos.docar.talleres.feature.auth

import android.app.Application
import android.os.Build
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.BuildConfig
import autos.docar.talleres.core.device.DeviceIdentity
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.EmailCodeRequest
import autos.docar.talleres.core.network.EmailCodeVerifyRequest
import autos.docar.talleres.core.network.GoogleLoginRequest
import autos.docar.talleres.core.network.LoginData
import autos.docar.talleres.core.network.LoginRequest
import autos.docar.talleres.core.network.SupportCodeRequest
import autos.docar.talleres.core.network.WorkshopMobileAccessRecoveryRequest
import autos.docar.talleres.core.network.WorkshopMobileAccessRecoveryVerifyRequest
import autos.docar.talleres.core.security.SecureTokenStore
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException
import java.lang.reflect.Type
import java.util.UUID

/**
 * State lives in _state and the pending fields, and every coroutine runs in viewModelScope, so it
 * all shares the screen's lifetime.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val device = DeviceIdentity(application)
    /**
     * Writable flow for this class only. Many paths replace it wholesale with a new AuthUiState
     * rather than copying, which drops any open challenge.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()
    /**
     * Name and password typed at registration are kept here between requestEmailCode and
     * verifyEmailCode, because the verify request must send them again. They are emptied by
     * restartEmailRegistration and after a successful identity response.
     */
    private var pendingName = ""
    private var pendingPassword = ""
    /**
     * Cleaned recovery inputs that were sent when a recovery challenge was issued.
     * verifyAccessRecovery sends them again with the code, and clearPendingRecovery empties them.
     */
    private var pendingRecoveryEmail = ""
    private var pendingRecoveryVat = ""
    private var pendingRecoveryPhone = ""
    private var pendingRecoveryReason = ""

    init {
        // Runs once per ViewModel instance, so the screen starts in a loading state until health,
        // options and any stored session are resolved.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            // Any failure of the health call, thrown or not "ok", counts as the server being
            // unavailable, and the flow goes on anyway.
            val serverAvailable = runCatching {
                val response = api.health(requestId)
                response.isSuccessful && response.body()?.data?.status == "ok"
            }.getOrDefault(false)
            // Missing auth options become null instead of an error, so a failed options call does
            // not block session restore.
            val authOptions = runCatching {
                val response = api.authOptions(UUID.randomUUID().toString())
                if (response.isSuccessful) response.body()?.data else null
            }.getOrNull()
            // With no stored token the state is rebuilt from scratch, with no session and no
            // error, and the user lands on the sign-in screen.
            val token = tokenStore.read()
            if (token == null) {
                _state.value = AuthUiState(isLoading = false, serverAvailable = serverAvailable, authOptions = authOptions)
                return@launch
            }
            try {
                // The health call's request id is reused here, while the options call got its own
                // UUID.
                val response = api.me("Bearer $token", requestId)
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.success == true && data != null) {
                    _state.value = AuthUiState(
                        isLoading = false,
                        serverAvailable = serverAvailable,
                        session = data,
                        authOptions = authOptions,
                        registrationRequired = data.registrationRequired,
                    )
                } else {
                    // A rejected token is removed so the next refresh does not retry it. A network
                    // error below keeps the token for a later attempt, and so does a server error (5xx).
                    if (response.code() < 500) tokenStore.clear()
                    // The error state keeps the server's request id if the envelope carried one,
                    // and otherwise leaves it null.
                    _state.value = AuthUiState(
                        isLoading = false,
                        serverAvailable = serverAvailable,
                        error = apiMessage(response),
                        requestId = body?.meta?.requestId,
                        authOptions = authOptions,
                    )
                }
            } catch (_: IOException) {
                // Only IOException is caught here, and the token is not cleared, so a later
                // refresh can still restore the session.
                _state.value = AuthUiState(
                    isLoading = false,
                    serverAvailable = serverAvailable,
                    error = "No fue posible recuperar la sesión. Revisa tu conexión.",
                    requestId = requestId,
                    authOptions = authOptions,
                )
            }
        }
    }

    /**
     * Password sign-in. Both fields must be non-blank. The email is trimmed but the password is
     * sent exactly as typed.
     */
    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Captura tu correo y contraseña.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
            val response = api.login(
                requestId,
                LoginRequest(email.trim(), password, device.uuid, device.name, BuildConfig.VERSION_NAME, osVersion()),
            )
            val body = response.body()
            val data = body?.data
            // A 2xx status alone is not enough. The envelope must also say success and carry data,
            // otherwise the server's message or a status-based fallback is shown.
            if (!response.isSuccessful || body?.success != true || data == null) {
                // The server's request id wins over the local one so support can trace the failed
                // call.
                _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
                return@launch
            }
            // The token is saved before the profile load. If loadProfile then fails, it clears the
            // token again.
            tokenStore.save(data.accessToken)
            loadProfile(data.accessToken, requestId)
            } catch (_: IOException) {
                // The catch also covers IOExceptions thrown inside loadProfile, and in that case
                // the token just saved stays stored. serverAvailable is set to false here only.
                _state.update { it.copy(isLoading = false, serverAvailable = false, error = "No hay conexión con Docar. Intenta nuevamente.", requestId = requestId) }
            }
        }
    }

    /**
     * Starts access recovery for a registered workshop. Inputs are normalised before checking, and
     * the first failing check's message is shown. For example, VAT " abc-123456-xy9 " becomes
     * "ABC123456XY9" (12 characters, accepted) and phone "(55) 1234-5678" becomes "5512345678" (10
     * digits, accepted).
     */
    fun requestAccessRecovery(email: String, vat: String, phone: String, reason: String) {
        val cleanEmail = email.trim().lowercase()
        val cleanVat = vat.trim().uppercase().filter { it.isLetterOrDigit() }
        val cleanPhone = phone.filter { it.isDigit() }
        val cleanReason = reason.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            _state.update { it.copy(error = "Captura un correo electrónico válido.") }
            return
        }
        if (cleanVat.length !in 12..13) {
            _state.update { it.copy(error = "Captura el RFC registrado en Docar.") }
            return
        }
        if (cleanPhone.length != 10) {
            _state.update { it.copy(error = "Captura el teléfono registrado a 10 dígitos.") }
            return
        }
        if (cleanReason.isBlank()) {
            _state.update { it.copy(error = "Indica por qué necesitas recuperar el acceso.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            // Clears any earlier manual-review notice so the new attempt starts clean.
            _state.update { it.copy(isLoading = true, error = null, recoverySubmitted = null) }
            try {
                val response = api.requestMobileAccessRecovery(
                    requestId,
                    WorkshopMobileAccessRecoveryRequest(
                        email = cleanEmail,
                        businessVat = cleanVat,
                        primaryPhone = cleanPhone,
                        reason = cleanReason.take(1000),
                        deviceUuid = device.uuid,
                        deviceName = device.name,
                        appVersion = BuildConfig.VERSION_NAME,
                        osVersion = osVersion(),
                    ),
                )
                val body = response.body()
                val data = body?.data
                // The server must confirm the code was sent (sent == true). A 2xx with sent false
                // is treated as failure.
                if (!response.isSuccessful || body?.success != true || data?.sent != true) {
                    _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
                    return@launch
                }
                _state.update { it.copy(isLoading = false, recoveryChallenge = data) }
                // The pending values are stored only after the challenge is issued, and they hold
                // the same truncated reason that was sent, so the verify call repeats the exact
                // original request.
                pendingRecoveryEmail = cleanEmail
                pendingRecoveryVat = cleanVat
                pendingRecoveryPhone = cleanPhone
                pendingRecoveryReason = cleanReason.take(1000)
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No fue posible enviar la solicitud. Revisa tu conexión.", requestId = requestId) }
            }
        }
    }

    /**
     * Does nothing without a recovery challenge in the state. Non-digits are dropped before the
     * length check, so "123 456" becomes "123456" and passes.
     */
    fun verifyAccessRecovery(code: String) {
        val challenge = _state.value.recoveryChallenge ?: return
        val cleanCode = code.filter { it.isDigit() }
        if (cleanCode.length != 6) {
            _state.update { it.copy(error = "Captura el código de 6 dígitos.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val response = api.verifyMobileAccessRecovery(
                    requestId,
                    WorkshopMobileAccessRecoveryVerifyRequest(
                        challengeId = challenge.challengeId,
                        code = cleanCode,
                        email = pendingRecoveryEmail,
                        businessVat = pendingRecoveryVat,
                        primaryPhone = pendingRecoveryPhone,
                        reason = pendingRecoveryReason,
                        deviceUuid = device.uuid,
                        deviceName = device.name,
                        appVersion = BuildConfig.VERSION_NAME,
                        osVersion = osVersion(),
                    ),
                )
                val body = response.body()
                val data = body?.data
                if (!response.isSuccessful || body?.success != true || data == null) {
                    _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
                    return@launch
                }
                // There are three outcomes: recovered with a token (sign in), sent to manual
                // review (show a notice and end the challenge), or neither (show an error but keep
                // the challenge so another code can be tried).
                if (data.recovered && !data.accessToken.isNullOrBlank()) {
                    // The smart cast from the isNullOrBlank check lets the nullable token be saved
                    // as a non-null String.
                    tokenStore.save(data.accessToken)
                    clearPendingRecovery()
                    loadProfile(data.accessToken, requestId)
                } else if (data.manualReview) {
                    clearPendingRecovery()
                    _state.update {
                        it.copy(
                            isLoading = false,
                            recoveryChallenge = null,
                            recoverySubmitted = data.message?.takeIf(String::isNotBlank) ?: "Correo verificado. Docar revisará la cuenta histórica.",
                        )
                    }
                } else {
                    // Neither recovered with a token nor sent to review: the attempt ends with the server's word.
                    _state.update { it.copy(isLoading = false, error = data.message?.takeIf(String::isNotBlank) ?: "No fue posible recuperar el acceso. Intenta de nuevo.", requestId = body.meta?.requestId ?: requestId) }
                }
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No fue posible verificar el código. Revisa tu conexión.", requestId = requestId) }
            }
        }
    }

    /**
     * Abandons the current recovery so requestAccessRecovery can start over. Any submitted notice
     * is left for clearMessage.
     */
    fun restartAccessRecovery() {
        clearPendingRecovery()
        _state.update { it.copy(recoveryChallenge = null, error = null) }
    }

    private fun clearPendingRecovery() {
        pendingRecoveryEmail = ""
        pendingRecoveryVat = ""
        pendingRecoveryPhone = ""
        pendingRecoveryReason = ""
    }

    /**
     * First step of email registration. The password needs at least 10 characters, at least one
     * letter (any script, by isLetter) and at least one digit. For example, "abcdefghi1" passes
     * and "abcdefghij" fails.
     */
    fun requestEmailCode(name: String, email: String, password: String) {
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase()
        if (cleanName.isBlank()) {
            _state.update { it.copy(error = "Captura tu nombre.") }
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            _state.update { it.copy(error = "Captura un correo electrónico válido.") }
            return
        }
        if (password.length < 10 || password.none { it.isLetter() } || password.none { it.isDigit() }) {
            _state.update { it.copy(error = "Usa al menos 10 caracteres, una letra y un número.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.requestEmailCode(requestId, EmailCodeRequest(cleanEmail))
                val body = response.body()
                val data = body?.data
                // Unlike the other flows, this check does not look at the envelope's success flag.
                // An HTTP success with data is enough.
                if (!response.isSuccessful || data == null) {
                    _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
                    return@launch
                }
                pendingName = cleanName
                pendingPassword = password
                // requestId takes the server's value, which may be null, clearing the local id
                // shown earlier.
                _state.update { it.copy(isLoading = false, emailChallenge = data, requestId = body?.meta?.requestId) }
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No hay conexión para enviar el código.", requestId = requestId) }
            }
        }
    }

    /**
     * Asks for a support code for the registered email, bound to this device's uuid.
     */
    fun requestSupportCode(email: String) {
        val cleanEmail = email.trim().lowercase()
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            _state.update { it.copy(error = "Captura el correo registrado en tu cuenta Docar.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.requestSupportCode(requestId, SupportCodeRequest(cleanEmail, device.uuid))
                val data = response.body()?.data
                // supportChallenge is overwritten even on failure, so a failed request clears an
                // earlier challenge. requestId is always the local UUID here.
                _state.update { current ->
                    current.copy(
                        isLoading = false,
                        supportChallenge = data,
                        error = if (response.isSuccessful && data != null) null else apiMessage(response),
                        requestId = requestId,
                    )
                }
            } catch (_: IOException) {
                // The connection-error path leaves requestId as it was.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "No hay conexión. Intenta solicitar ayuda nuevamente.",
                    )
                }
            }
        }
    }

    /**
     * Second step of support recovery. The code must be exactly six ASCII digits. The new password
     * must be 10 to 256 characters with an ASCII letter and an ASCII digit, which is stricter than
     * registration: "ññññññññññ1" would pass registration's isLetter check but fails here.
     */
    fun verifySupportCode(code: String, password: String) {
        val challenge = _state.value.supportChallenge ?: return
        if (
            !code.matches(Regex("[0-9]{6}")) ||
            password.length !in 10..256 ||
            !password.any { it in 'a'..'z' || it in 'A'..'Z' } ||
            !password.any { it in '0'..'9' }
        ) {
            _state.update {
                it.copy(
                    error = "Captura los seis dígitos y una contraseña de 10 a 256 caracteres, con al menos una letra y un número.",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                // The verify-code request body is reused with an empty name, because this flow
                // sets a new password rather than registering.
                val response = api.verifySupportCode(
                    requestId,
                    EmailCodeVerifyRequest(
                        challengeId = challenge.challengeId,
                        code = code,
                        name = "",
                        password = password,
                        deviceUuid = device.uuid,
                        deviceName = device.name,
                        appVersion = BuildConfig.VERSION_NAME,
                        osVersion = osVersion(),
                    ),
                )
                // Shares the sign-in handling with email registration and Google login.
                completeIdentityResponse(response, requestId)
            } catch (_: IOException) {
                // The message covers the case where the server used the code even though the reply
                // was lost.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "No se pudo confirmar la recuperación. Reintenta; si el código ya se usó, ingresa con tu nueva contraseña.",
                    )
                }
            }
        }
    }

    /**
     * Drops the support challenge and its message so the email step shows again.
     */
    fun restartSupportRecovery() {
        _state.update {
            it.copy(error = null, requestId = null, supportChallenge = null)
        }
    }

    /**
     * Checks only the trimmed length, not that the characters are digits, so "12 34" (length 5) is
     * rejected but "12a456" is sent to the server.
     */
    fun verifyEmailCode(code: String) {
        val challenge = _state.value.emailChallenge ?: return
        if (code.trim().length != 6) {
            _state.update { it.copy(error = "Captura el código de seis dígitos.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.verifyEmailCode(
                    requestId,
                    EmailCodeVerifyRequest(
                        challengeId = challenge.challengeId,
                        code = code.trim(),
                        name = pendingName,
                        password = pendingPassword,
                        deviceUuid = device.uuid,
                        deviceName = device.name,
                        appVersion = BuildConfig.VERSION_NAME,
                        osVersion = osVersion(),
                    ),
                )
                completeIdentityResponse(response, requestId)
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No hay conexión para verificar el código.", requestId = requestId) }
            }
        }
    }

    /**
     * Fetches a Google challenge. The UI is expected to start Google sign-in once googleChallenge
     * appears, and then call completeGoogle or cancelGoogle.
     */
    fun prepareGoogle() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.googleChallenge(requestId)
                val body = response.body()
                val data = body?.data
                if (!response.isSuccessful || data == null) {
                    _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
                    return@launch
                }
                _state.update { it.copy(isLoading = false, googleChallenge = data, requestId = body?.meta?.requestId) }
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No hay conexión para iniciar Google.", requestId = requestId) }
            }
        }
    }

    /**
     * Does nothing without a challenge. The challenge is cleared before the network call, so after
     * any failure prepareGoogle must run again.
     */
    fun completeGoogle(idToken: String) {
        val challenge = _state.value.googleChallenge ?: return
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null, googleChallenge = null) }
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.googleLogin(
                    requestId,
                    GoogleLoginRequest(challenge.challengeId, idToken, device.uuid, device.name, BuildConfig.VERSION_NAME, osVersion()),
                )
                completeIdentityResponse(response, requestId)
            } catch (_: IOException) {
                _state.update { it.copy(isLoading = false, error = "No hay conexión para validar Google.", requestId = requestId) }
            }
        }
    }

    /**
     * Passing null clears the error; a message shows it as the error.
     */
    fun cancelGoogle(message: String? = null) {
        _state.update { it.copy(googleChallenge = null, error = message) }
    }

    /**
     * Discards the typed name and password along with the challenge, so the form starts over.
     */
    fun restartEmailRegistration() {
        pendingName = ""
        pendingPassword = ""
        _state.update { it.copy(emailChallenge = null) }
    }

    /**
     * identityAuthenticated is a one-shot flag set by completeIdentityResponse. The UI resets it
     * here after acting on it so it is not handled twice.
     */
    fun consumeIdentityAuthenticated() {
        _state.update { it.copy(identityAuthenticated = false) }
    }

    fun logout() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // The options are captured first because the final state is rebuilt from scratch and
            // would otherwise lose them.
            val options = _state.value.authOptions
            val token = tokenStore.read()
            if (token != null) {
                // A failed server logout is ignored. The local token is cleared below either way,
                // so signing out cannot be blocked by the network.
                runCatching { api.logout("Bearer $token", UUID.randomUUID().toString()) }
            }
            tokenStore.clear()
            // serverAvailable is set to true here without a new health check.
            _state.value = AuthUiState(isLoading = false, serverAvailable = true, authOptions = options)
        }
    }

    /**
     * Clears the error, the request id and the manual-review notice together.
     */
    fun clearMessage() = _state.update { it.copy(error = null, requestId = null, recoverySubmitted = null) }

    /**
     * Common end of the code-based and Google sign-ins. It checks the envelope, saves the token
     * and clears the registration credentials before loading the profile, so a retry after success
     * needs fresh input.
     */
    private suspend fun completeIdentityResponse(
        response: retrofit2.Response<ApiEnvelope<LoginData>>,
        requestId: String,
    ) {
        val body = response.body()
        val data = body?.data
        if (!response.isSuccessful || body?.success != true || data == null) {
            _state.update { it.copy(isLoading = false, error = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
            return
        }
        tokenStore.save(data.accessToken)
        pendingName = ""
        pendingPassword = ""
        // identityAuthenticated marks this as a fresh identity sign-in, unlike password login and
        // recovery, which use the default false.
        loadProfile(data.accessToken, requestId, identityAuthenticated = true)
    }

    /**
     * Fetches the profile for a newly issued token. IOExceptions are not caught here, so each
     * caller's catch block handles them.
     */
    private suspend fun loadProfile(token: String, requestId: String, identityAuthenticated: Boolean = false) {
        val response = api.me("Bearer $token", requestId)
        val body = response.body()
        val data = body?.data
        if (!response.isSuccessful || body?.success != true || data == null) {
            // Unlike refresh, which keeps the token on 5xx, any failure here removes the new
            // token, so no half-finished session stays stored.
            tokenStore.clear()
            // The whole state is replaced, keeping only authOptions, so challenges and pending UI
            // flags are dropped.
            _state.value = AuthUiState(
                isLoading = false,
                serverAvailable = true,
                error = apiMessage(response),
                requestId = body?.meta?.requestId ?: requestId,
                authOptions = _state.value.authOptions,
            )
            return
        }
        // On success the state is rebuilt around the session, and registrationRequired comes from
        // the profile.
        _state.value = AuthUiState(
            isLoading = false,
            serverAvailable = true,
            session = data,
            authOptions = _state.value.authOptions,
            identityAuthenticated = identityAuthenticated,
            registrationRequired = data.registrationRequired,
        )
    }

    /**
     * With release X and SDK level N this gives "Android X (API N)".
     */
    private fun osVersion(): String = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"

    /**
     * Builds a user message in order of preference: the parsed body's error message, then the same
     * envelope parsed from the raw error body, then a fixed text by status code.
     */
    private fun <T> apiMessage(response: retrofit2.Response<ApiEnvelope<T>>): String {
        response.body()?.error?.message?.let { return it }
        // Error responses carry the envelope in the raw error body.
        response.errorBody()?.string()?.takeIf(String::isNotBlank)?.let { raw ->
            runCatching {
                val type: Type = object : TypeToken<ApiEnvelope<T>>() {}.type
                ApiClient.gson.fromJson<ApiEnvelope<T>>(raw, type)
            }.getOrNull()?.error?.message?.let { return it }
        }
        // For example, a 429 with no parsable envelope shows the retry-later text, and a 500 shows
        // the generic text ending in "(500)".
        return when (response.code()) {
            401 -> "El correo o la contraseña no son válidos."
            403 -> "Esta cuenta no tiene acceso a Docar Talleres."
            429 -> "Hay demasiados intentos. Espera un momento."
            503 -> "Este método de acceso todavía no está configurado."
            else -> "Docar no pudo completar la solicitud (${response.code()})."
        }
    }
}
