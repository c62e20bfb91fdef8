/*
 * Part of the backend stand-in (BackendStandIn.kt): accounts with hashed passwords, session
 * tokens, and one-time codes with expiry and an attempt limit for sign-up, password reset, mobile
 * access recovery and Google sign-in. The codes a user would get by e-mail go to the outbox: the
 * list `outbox` and the file named by -Ddocar.outbox (target/stand-in-outbox.txt by default), for a
 * person to read. Nothing is sent.
 */
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.Signature
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Account(
    val id: Long,
    var name: String,
    val email: String,
    var passwordHash: String,
    val companyId: Long,
    var companyName: String,
    var businessVat: String,
    var primaryPhone: String,
    var registrationRequired: Boolean,
)

class Session(val token: String, val account: Account, val deviceId: Long, val deviceUuid: String, val deviceName: String, val appVersion: String)

class Challenge(val id: String, val purpose: String, val email: String, val code: String, val expiresAt: Long, val nonce: String) {
    var attempts = 0
}

class Mail(val to: String, val purpose: String, val code: String)

class AuthBackend(private val backend: BackendStandIn) {
    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, Session>()
    val challenges = mutableMapOf<String, Challenge>()
    val outbox = mutableListOf<Mail>()
    /** Recoveries whose data did not match an account: Docar's staff reviews them by hand. */
    val manualReviews = mutableListOf<Map<String, String>>()
    var now: () -> Long = System::currentTimeMillis
    private val random = SecureRandom()
    private var nextId = 1L

    fun addAccount(name: String, email: String, password: String, companyName: String, businessVat: String, primaryPhone: String, registrationRequired: Boolean = false): Account =
        Account(nextId++, name, email.lowercase(), hash(password), nextId++, companyName, businessVat, primaryPhone, registrationRequired).also { accounts += it }

    fun account(email: String): Account? = accounts.firstOrNull { it.email == email.trim().lowercase() }

    /** The session behind the call's "Authorization: Bearer <token>", or 401. */
    fun session(call: Call): Session =
        sessions[call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()]
            ?: throw Failure(401, "unauthorized", "Tu sesión expiró. Ingresa nuevamente.")

    init {
        googleRoutes()
        backend.route("POST", "auth/login") { call ->
            requireMethod(backend.passwordLoginEnabled)
            val email = call.text("email")
            val password = call.body.get("password")?.asString.orEmpty()
            if (email.isBlank() || password.isBlank()) throw Failure(422, "validation_error", "Captura tu correo y contraseña.")
            val account = account(email)?.takeIf { verify(password, it.passwordHash) }
                ?: throw Failure(401, "invalid_credentials", "El correo o la contraseña no son válidos.")
            openSession(account, call)
        }
        backend.route("GET", "me") { call ->
            val session = session(call)
            val account = session.account
            mapOf(
                "user" to mapOf(
                    "id" to account.id, "name" to account.name, "partner_id" to account.id, "email" to account.email,
                    "company_id" to account.companyId, "company_name" to account.companyName,
                ),
                "device" to mapOf("id" to session.deviceId, "name" to session.deviceName, "uuid" to session.deviceUuid, "app_version" to session.appVersion),
                "registration_required" to account.registrationRequired,
            )
        }
        backend.route("POST", "auth/logout") { call ->
            sessions.remove(session(call).token)
            mapOf("revoked" to true)
        }
        backend.route("POST", "auth/email/request") { call ->
            requireMethod(backend.emailCodeEnabled)
            val email = validEmail(call.text("email"))
            if (account(email) != null) throw Failure(409, "email_registered", "Ya existe una cuenta con este correo. Ingresa con tu contraseña.")
            challengeData(newChallenge("signup", email, mail = true))
        }
        backend.route("POST", "auth/email/verify") { call ->
            val challenge = redeem(call, "signup")
            val name = call.text("name")
            val password = call.body.get("password")?.asString.orEmpty()
            if (name.isBlank()) throw Failure(422, "validation_error", "Captura tu nombre.")
            checkPassword(password)
            if (account(challenge.email) != null) throw Failure(409, "email_registered", "Ya existe una cuenta con este correo.")
            openSession(addAccount(name, challenge.email, password, "", "", "", registrationRequired = true), call)
        }
        backend.route("POST", "auth/support/request") { call ->
            val email = validEmail(call.text("email"))
            // The answer is the same whether or not the account exists; only a real account gets mail.
            challengeData(newChallenge("support", email, mail = account(email) != null))
        }
        backend.route("POST", "auth/support/verify") { call ->
            val challenge = redeem(call, "support")
            val password = call.body.get("password")?.asString.orEmpty()
            checkPassword(password)
            val account = account(challenge.email) ?: throw Failure(404, "account_not_found", "No encontramos una cuenta con ese correo.")
            account.passwordHash = hash(password)
            sessions.values.removeAll { it.account == account }
            openSession(account, call)
        }
        backend.route("POST", "workshops/mobile-access/recovery-request") { call ->
            val email = validEmail(call.text("email"))
            if (call.text("business_vat").isBlank() || call.text("primary_phone").isBlank() || call.text("reason").isBlank()) {
                throw Failure(422, "validation_error", "Captura RFC, teléfono y motivo.")
            }
            // The code proves the e-mail; the RFC and phone decide at verification.
            val challenge = newChallenge("recovery", email, mail = true)
            mapOf("sent" to true, "challenge_id" to challenge.id)
        }
        backend.route("POST", "workshops/mobile-access/recovery-verify") { call ->
            val challenge = redeem(call, "recovery")
            val account = account(challenge.email)?.takeIf {
                it.businessVat.equals(call.text("business_vat"), ignoreCase = true) && it.primaryPhone == call.text("primary_phone")
            }
            if (account == null) {
                manualReviews += mapOf("email" to challenge.email, "business_vat" to call.text("business_vat"), "primary_phone" to call.text("primary_phone"), "reason" to call.text("reason"))
                mapOf("recovered" to false, "manual_review" to true, "message" to "Correo verificado. Docar revisará los datos de la cuenta y te escribirá a ${challenge.email}.")
            } else {
                // Recovery moves the mobile access to this device: other sessions end.
                sessions.values.removeAll { it.account == account }
                val token = openSession(account, call)["access_token"]
                mapOf("recovered" to true, "manual_review" to false, "access_token" to token, "token_type" to "Bearer", "registration_required" to account.registrationRequired)
            }
        }
    }

    private fun googleRoutes() {
        backend.route("POST", "auth/google/challenge") {
            requireMethod(backend.googleClientId.isNotBlank())
            val challenge = newChallenge("google", "", mail = false)
            mapOf("challenge_id" to challenge.id, "nonce" to challenge.nonce)
        }
        backend.route("POST", "auth/google") { call ->
            requireMethod(backend.googleClientId.isNotBlank())
            // A Google challenge has no code: it is used once, before it expires.
            val challenge = challenges.remove(call.text("challenge_id"))?.takeIf { it.purpose == "google" && now() <= it.expiresAt }
                ?: throw Failure(410, "challenge_expired", "La solicitud de Google expiró. Intenta nuevamente.")
            val claims = googleClaims(call.text("id_token"), challenge.nonce)
            val email = claims.get("email").asString.lowercase()
            val account = account(email) ?: addAccount(claims.get("name")?.asString ?: email, email, UUID.randomUUID().toString(), "", "", "", registrationRequired = true)
            openSession(account, call)
        }
    }

    /** The token's claims once its signature, issuer, audience, expiry and nonce check out. */
    private fun googleClaims(idToken: String, nonce: String): JsonObject {
        val parts = idToken.split('.')
        val key = backend.googleKey
        // The signature is checked against the one key in backend.googleKey, and the token's
        // header, including its kid, is never read. Google's own sign-in differs: each ID token's
        // kid names which of several published, rotating keys signed it.
        val valid = parts.size == 3 && key != null && Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update((parts[0] + "." + parts[1]).toByteArray())
            runCatching { verify(Base64.getUrlDecoder().decode(parts[2])) }.getOrDefault(false)
        }
        val claims = if (valid) JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject else null
        if (claims == null ||
            claims.get("iss")?.asString != "https://accounts.google.com" ||
            claims.get("aud")?.asString != backend.googleClientId ||
            (claims.get("exp")?.asLong ?: 0) * 1000 < now() ||
            claims.get("nonce")?.takeUnless { it.isJsonNull }?.asString != nonce ||
            claims.get("email_verified")?.asBoolean != true
        ) {
            throw Failure(401, "invalid_google_token", "Google no confirmó la cuenta. Intenta nuevamente.")
        }
        return claims
    }

    private fun requireMethod(enabled: Boolean) {
        if (!enabled) throw Failure(503, "method_disabled", "Este método de acceso todavía no está configurado.")
    }

    private fun openSession(account: Account, call: Call): Map<String, String> {
        val token = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        sessions[token] = Session(token, account, nextId++, call.text("device_uuid"), call.text("device_name"), call.text("app_version"))
        return mapOf("access_token" to token, "token_type" to "Bearer")
    }

    fun newChallenge(purpose: String, email: String, mail: Boolean): Challenge {
        val code = (random.nextInt(900_000) + 100_000).toString()
        val challenge = Challenge(UUID.randomUUID().toString(), purpose, email, code, now() + CODE_LIFETIME_MS, UUID.randomUUID().toString())
        challenges[challenge.id] = challenge
        if (mail) {
            outbox += Mail(email, purpose, code)
            val file = File(System.getProperty("docar.outbox", "target/stand-in-outbox.txt"))
            file.parentFile?.mkdirs()
            file.appendText("Para: $email · $purpose · código $code\n")
        }
        return challenge
    }

    fun challengeData(challenge: Challenge) = mapOf(
        "challenge_id" to challenge.id,
        "masked_email" to challenge.email.replace(Regex("(?<=^.).*(?=@)"), "***"),
        "expires_in" to CODE_LIFETIME_MS / 1000,
    )

    /** Checks the call's challenge_id and code; a challenge is used once and allows MAX_ATTEMPTS wrong codes. */
    fun redeem(call: Call, purpose: String): Challenge {
        val challenge = challenges[call.text("challenge_id")]?.takeIf { it.purpose == purpose }
            ?: throw Failure(404, "challenge_not_found", "El código ya no es válido. Solicita uno nuevo.")
        if (now() > challenge.expiresAt) {
            challenges.remove(challenge.id)
            throw Failure(410, "code_expired", "El código expiró. Solicita uno nuevo.")
        }
        if (challenge.attempts >= MAX_ATTEMPTS) throw Failure(429, "too_many_attempts", "Demasiados intentos. Solicita un código nuevo.")
        if (call.text("code") != challenge.code) {
            challenge.attempts++
            throw Failure(422, "invalid_code", "El código no es correcto.")
        }
        challenges.remove(challenge.id)
        return challenge
    }

    private fun validEmail(email: String): String {
        val clean = email.lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(clean)) throw Failure(422, "validation_error", "Captura un correo electrónico válido.")
        return clean
    }

    private fun checkPassword(password: String) {
        if (password.length < 10 || password.none(Char::isLetter) || password.none(Char::isDigit)) {
            throw Failure(422, "weak_password", "Usa al menos 10 caracteres, una letra y un número.")
        }
    }

    private fun hash(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes)): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }

    private fun verify(password: String, stored: String): Boolean {
        val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
        return hash(password, salt) == stored
    }

    companion object {
        const val CODE_LIFETIME_MS = 10 * 60 * 1000L
        const val MAX_ATTEMPTS = 5
    }
}
