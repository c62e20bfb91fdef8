/*
 * Part of the backend stand-in (BackendStandIn.kt): each workshop's fiscal profile, and the
 * stamping provider's side of it (a plain stand-in that accepts the CSDs it is sent and keeps a
 * stamp balance). GET workshops/fiscal answers the profile; POST workshops/fiscal saves the tax data
 * against the profile's revision, and workshops/fiscal/onboarding does the same with the workshop's
 * constancia, uploaded first to workshops/fiscal/tax-document (at most 5 MB, answered with its
 * SHA-256 and a token, idempotent on X-Request-ID; GET gives the kept one back). csd keeps the
 * certificate (.cer, X.509) and private key (.key, PKCS#8 DER encrypted with its password, as the
 * SAT hands them out and the app sends them, in base64) once java.security shows that the password
 * opens the key and the key signs what the certificate's public key verifies, and reports the
 * certificate's number (its serial number's digits) and expiry; csd/check repeats that on the kept
 * files; csd/validate-provider and balance answer as the provider. issuer-change records a request
 * to change the issuer, and issuer-change/{id}/{action} cancels it or, once approve (what Docar's
 * staff does) has authorized it, activates the new issuer. Tests read and change the records
 * through recordOf, configure and approve, and the server's capabilities through its vars.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.EncryptedPrivateKeyInfo
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class FiscalTransitionRecord(val id: Long, val sourceRfc: String, val targetRfc: String, val reason: String, val data: Map<String, String>, val deadline: Instant) {
    /** "requested" (under Docar's review), "approved", "cancelled" or "activated". */
    var state = "requested"
    var reviewNotes = ""
    var version = 1
    val revision: String get() = "t$id-r$version"
}

class FiscalRecord(val companyId: Long) {
    var configured = false
    var version = 1
    val revision: String get() = "f$companyId-r$version"
    /** The tax data as the app sends it (FIELDS), all text. */
    var data: Map<String, String> = emptyMap()
    var taxDocument: Upload? = null
    /** The regimes the app read in the kept constancia. */
    var taxRegimes: List<String> = emptyList()
    var cer: ByteArray? = null
    var key: ByteArray? = null
    var password = ""
    var csdStatus = "missing"
    var serial = ""
    var expiresAt = ""
    var checkedAt = ""
    var providerStatus = "pending_secure_provider"
    var providerCode = ""
    var providerMessage = ""
    var providerCheckedAt = ""
    /** The provider's stamp balance, reported once asked for (balanceCheckedAt). */
    var stamps = 250L
    var balanceCheckedAt = ""
    var transition: FiscalTransitionRecord? = null
    /** Each issuer the workshop has had, RFC to legal name; the last is the current one. */
    val issuers = mutableListOf<Pair<String, String>>()
}

class FiscalBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    val profiles = mutableMapOf<Long, FiscalRecord>()
    /** The onboarding with the constancia: while offered, the first save needs one. */
    var onboarding = true
    var storage = true
    /** Secure CSD upload. */
    var uploads = true
    /** The provider's validation service. */
    var provider = true
    /** Whether the provider accepts the CSDs it validates; if not, it does not know the RFC as an issuer. */
    var providerAccepts = true
    private val documents = mutableMapOf<String, Pair<Upload, List<String>>>()
    private val documentsByRequest = mutableMapOf<String, Upload>()
    private var nextTransition = 1L

    init {
        backend.route("GET", "workshops/fiscal") { call -> profile(account(call)) }
        backend.route("POST", "workshops/fiscal") { call -> save(call, withDocument = false) }
        backend.route("POST", "workshops/fiscal/onboarding") { call -> save(call, withDocument = true) }
        backend.route("POST", "workshops/fiscal/csd") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            if (!uploads) throw Failure(503, "upload_unavailable", "La carga segura no está disponible.")
            if (!record.configured) throw Failure(409, "fiscal_missing", "Guarda primero los datos fiscales.")
            revision(call.body, record.revision)
            if (record.csdStatus != "missing" && !flag(call, "replace")) throw Failure(409, "csd_replace", "Confirma la renovación del CSD.")
            val cer = decode(call.text("cer"), "cer")
            val key = decode(call.text("key"), "key")
            val password = call.body.get("password")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            keep(record, certificateOf(cer, key, password, record))
            record.cer = cer
            record.key = key
            record.password = password
            // New files need the provider's validation again.
            record.providerStatus = "pending_secure_provider"
            record.providerCode = ""
            record.providerMessage = ""
            record.providerCheckedAt = ""
            record.version++
            profile(account)
        }
        backend.route("POST", "workshops/fiscal/csd/check") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            revision(call.body, record.revision)
            val cer = record.cer
            val key = record.key
            if (cer == null || key == null) throw Failure(409, "csd_missing", "Aún no hay un CSD en custodia.")
            keep(record, certificateOf(cer, key, record.password, record))
            record.version++
            profile(account)
        }
        backend.route("POST", "workshops/fiscal/csd/validate-provider") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            if (!provider) throw Failure(503, "provider_unavailable", "El servicio de validación con el proveedor no está disponible.")
            revision(call.body, record.revision)
            if (!flag(call, "consent")) throw Failure(400, "consent_required", "Autoriza el envío del CSD al proveedor.")
            if (record.csdStatus != "local_valid") throw Failure(409, "csd_not_ready", "Comprueba primero el CSD de tu taller.")
            record.providerCheckedAt = WorkshopBackend.stamp(now())
            if (providerAccepts) {
                record.providerStatus = "accepted"
                record.providerCode = ""
                record.providerMessage = "El proveedor aceptó el CSD para timbrar en modo de prueba."
            } else {
                record.providerStatus = "rejected"
                record.providerCode = "registration_required"
                record.providerMessage = "El proveedor no tiene registrado el RFC ${record.data["rfc"]} como emisor."
            }
            record.version++
            profile(account)
        }
        backend.route("POST", "workshops/fiscal/balance") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            if (!record.configured) throw Failure(409, "fiscal_missing", "Guarda primero los datos fiscales.")
            revision(call.body, record.revision)
            record.balanceCheckedAt = WorkshopBackend.stamp(now())
            mapOf("revision" to record.revision, "timbres" to timbres(account, record))
        }
        backend.route("POST", "workshops/fiscal/tax-document") { call ->
            account(call)
            if (!storage) throw Failure(503, "storage_unavailable", "El almacenamiento privado no está disponible.")
            val requestId = call.header("X-Request-ID").orEmpty()
            val upload = documentsByRequest[requestId] ?: run {
                val content = runCatching { Base64.getDecoder().decode(call.text("content_b64")) }.getOrNull()
                    ?: throw Failure(400, "validation_error", "El archivo no llegó completo.")
                if (content.size !in 1..MAX_BYTES) throw Failure(400, "file_too_large", "La constancia admite hasta 5 MB.")
                if (!content.copyOfRange(0, minOf(5, content.size)).contentEquals("%PDF-".toByteArray())) {
                    throw Failure(400, "invalid_file", "Selecciona la constancia en formato PDF.")
                }
                val sha256 = hex(content)
                val regimes = call.body.get("detected_regimes")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
                Upload(hex("$requestId:$sha256".toByteArray()), call.text("filename").ifBlank { "constancia-fiscal.pdf" }, content, sha256, now())
                    .also { documents[it.token] = it to regimes; documentsByRequest[requestId] = it }
            }
            mapOf("upload_token" to upload.token, "filename" to upload.filename, "file_size" to upload.content.size, "sha256" to upload.sha256)
        }
        backend.route("GET", "workshops/fiscal/tax-document") { call ->
            val document = recordOf(account(call).companyId).taxDocument
                ?: throw Failure(404, "not_found", "Tu taller no tiene una constancia guardada.")
            RawBody(document.content, "application/pdf")
        }
        backend.route("POST", "workshops/fiscal/issuer-change") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            if (!record.configured) throw Failure(409, "fiscal_missing", "Guarda primero los datos fiscales.")
            val request = call.body.get("fiscal")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw Failure(400, "validation_error", "Faltan los datos del nuevo emisor.")
            revision(request, record.revision)
            if (record.transition?.state in OPEN) throw Failure(409, "transition_open", "Ya hay una solicitud de cambio en curso.")
            if (!flag(call, "consent")) throw Failure(400, "consent_required", "Confirma que comprendes el alcance del cambio.")
            val reason = call.text("reason")
            if (reason.length < 20) throw Failure(400, "validation_error", "Explica el motivo del cambio en al menos 20 caracteres.")
            val data = form(request)
            val current = record.data["rfc"].orEmpty()
            if (data.getValue("rfc") == current) throw Failure(400, "validation_error", "El nuevo RFC debe ser distinto del actual.")
            record.transition = FiscalTransitionRecord(nextTransition++, current, data.getValue("rfc"), reason, data, now().plus(Duration.ofDays(30)))
            record.version++
            profile(account)
        }
        backend.route("POST", "workshops/fiscal/issuer-change/{id}/{action}") { call ->
            val account = account(call)
            val record = recordOf(account.companyId)
            val transition = record.transition?.takeIf { it.id.toString() == call.params["id"] }
                ?: throw Failure(404, "not_found", "No encontramos la solicitud.")
            if (call.text("revision") != transition.revision) throw Failure(409, "revision_conflict", "La solicitud cambió. Actualiza el expediente.")
            if (!flag(call, "consent")) throw Failure(400, "consent_required", "Confirma la acción.")
            when (call.params["action"]) {
                "cancel" -> {
                    if (transition.state !in OPEN) throw Failure(409, "transition_closed", "La solicitud ya no está en curso.")
                    transition.state = "cancelled"
                }
                "activate" -> {
                    if (transition.state != "approved") throw Failure(409, "transition_not_approved", "Docar aún no autoriza el cambio.")
                    transition.state = "activated"
                    record.data = transition.data
                    record.issuers += transition.targetRfc to transition.data.getValue("legal_name")
                    // The new issuer starts without a CSD, its provider validation or a balance.
                    record.cer = null
                    record.key = null
                    record.password = ""
                    record.csdStatus = "missing"
                    record.serial = ""
                    record.expiresAt = ""
                    record.checkedAt = ""
                    record.providerStatus = "pending_secure_provider"
                    record.providerCode = ""
                    record.providerMessage = ""
                    record.providerCheckedAt = ""
                    record.balanceCheckedAt = ""
                }
                else -> throw Failure(404, "not_found", "Acción desconocida.")
            }
            transition.version++
            record.version++
            profile(account)
        }
    }

    fun recordOf(companyId: Long): FiscalRecord = profiles.getOrPut(companyId) { FiscalRecord(companyId) }

    /** The workshop's tax data saved, as the app saves it: for tests that start past that step. */
    fun configure(companyId: Long, rfc: String = "MEGL800101AB1", legalName: String = "LAURA MENDEZ GARCIA"): FiscalRecord = recordOf(companyId).apply {
        data = mapOf(
            "legal_name" to legalName, "rfc" to rfc, "regime" to "612", "street" to "Av. Reforma 123", "street2" to "Juárez",
            "city" to "Ciudad de México", "zip" to "06600", "state_id" to "7", "email" to "", "phone" to "",
            "invoice_series" to "A", "payment_series" to "B",
        )
        if (!configured) issuers += rfc to legalName
        configured = true
        version++
    }

    /** What Docar's staff does with a request under review: authorizes it, so the workshop can activate the new issuer. */
    fun approve(companyId: Long, notes: String = "Documentación completa.") {
        val record = recordOf(companyId)
        val transition = record.transition?.takeIf { it.state == "requested" } ?: error("No hay una solicitud en revisión.")
        transition.state = "approved"
        transition.reviewNotes = notes
        transition.version++
        record.version++
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    private fun account(call: Call): Account = backend.auth.session(call).account

    private fun flag(call: Call, name: String) = call.body.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    private fun revision(body: JsonObject, expected: String) {
        if (body.get("revision")?.takeUnless { it.isJsonNull }?.asString.orEmpty() != expected) {
            throw Failure(409, "revision_conflict", "El expediente fiscal cambió en otro dispositivo. Actualízalo e intenta de nuevo.")
        }
    }

    private fun save(call: Call, withDocument: Boolean): Map<String, Any?> {
        val account = account(call)
        val record = recordOf(account.companyId)
        if (withDocument && !onboarding) throw Failure(404, "not_found", "Ruta desconocida: ${call.path}")
        revision(call.body, record.revision)
        val data = form(call.body)
        if (record.configured && data.getValue("rfc") != record.data["rfc"]) {
            throw Failure(409, "issuer_locked", "El RFC identifica esta empresa. Para cambiarlo solicita un cambio de emisor.")
        }
        val token = call.text("tax_document_token")
        val document = documents[token]
        if (token.isNotBlank() && document == null) throw Failure(400, "validation_error", "La constancia cargada caducó. Cárgala de nuevo.")
        if (withDocument && document == null && record.taxDocument == null) {
            throw Failure(400, "validation_error", "Carga la constancia fiscal de tu taller antes de guardar.")
        }
        document?.let { (upload, regimes) ->
            record.taxDocument = upload
            record.taxRegimes = regimes
            documents.remove(token)
        }
        if (!record.configured) record.issuers += data.getValue("rfc") to data.getValue("legal_name")
        record.data = data
        record.configured = true
        record.version++
        return profile(account)
    }

    /** The tax data sent, checked as the app checks it. */
    private fun form(body: JsonObject): Map<String, String> {
        val data = FIELDS.associateWith { body.get(it)?.takeUnless { value -> value.isJsonNull }?.asString?.trim().orEmpty() }
        fun invalid(message: String): Nothing = throw Failure(400, "validation_error", message)
        if (data.getValue("legal_name").isBlank()) invalid("Escribe la razón social.")
        if (!data.getValue("rfc").matches(RFC)) invalid("Revisa el formato del RFC.")
        if (records.fiscalRegimes.none { it.first == data["regime"] }) invalid("Elige el régimen fiscal.")
        if (data.getValue("street").isBlank() || data.getValue("city").isBlank()) invalid("Completa el domicilio fiscal.")
        if (!data.getValue("zip").matches(Regex("[0-9]{5}"))) invalid("Revisa el código postal fiscal.")
        if ((data.getValue("state_id").toLongOrNull() ?: 0L) !in 1L..records.states.size.toLong()) invalid("Elige el estado.")
        val series = listOf(data.getValue("invoice_series"), data.getValue("payment_series"))
        if (series.any { !it.matches(Regex("[A-Z0-9]{1,10}")) } || series[0] == series[1]) {
            invalid("Las series deben ser diferentes, de 1 a 10 letras o números.")
        }
        return data
    }

    private fun decode(base64: String, suffix: String): ByteArray {
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
            ?: throw Failure(400, "validation_error", "El archivo .$suffix no llegó completo.")
        if (bytes.size !in 100..FILE_LIMIT) throw Failure(400, "validation_error", "El archivo .$suffix no es válido.")
        return bytes
    }

    /** The certificate, once the password opens the key and the key signs what the certificate's public key verifies. */
    private fun certificateOf(cer: ByteArray, key: ByteArray, password: String, record: FiscalRecord): X509Certificate {
        val certificate = runCatching {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cer)) as X509Certificate
        }.getOrElse { throw Failure(400, "csd_certificate", "El archivo .cer no es un certificado válido.") }
        val info = runCatching { EncryptedPrivateKeyInfo(key) }
            .getOrElse { throw Failure(400, "csd_key", "El archivo .key no es una llave privada protegida con contraseña.") }
        val privateKey: PrivateKey = runCatching {
            // PBES2 keys name their scheme in their parameters, e.g. PBEWithHmacSHA256AndAES_256.
            val scheme = if (info.algName == "PBES2" || info.algName == PBES2_OID) info.algParameters.toString() else info.algName
            val secret = SecretKeyFactory.getInstance(scheme).generateSecret(PBEKeySpec(password.toCharArray()))
            val cipher = Cipher.getInstance(scheme).apply { init(Cipher.DECRYPT_MODE, secret, info.algParameters) }
            KeyFactory.getInstance(certificate.publicKey.algorithm).generatePrivate(info.getKeySpec(cipher))
        }.getOrElse { throw Failure(400, "csd_password", "La contraseña no abre la llave privada. Revísala e intenta de nuevo.") }
        val algorithm = if (certificate.publicKey.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA"
        val challenge = "${record.companyId}:${now()}".toByteArray()
        val matches = runCatching {
            val signed = Signature.getInstance(algorithm).run { initSign(privateKey); update(challenge); sign() }
            Signature.getInstance(algorithm).run { initVerify(certificate.publicKey); update(challenge); verify(signed) }
        }.getOrDefault(false)
        if (!matches) throw Failure(400, "csd_mismatch", "La llave privada no corresponde al certificado.")
        return certificate
    }

    private fun keep(record: FiscalRecord, certificate: X509Certificate) {
        val now = now()
        val expiry = certificate.notAfter.toInstant()
        // The SAT's certificate number is its serial number's bytes read as digits.
        val digits = String(certificate.serialNumber.toByteArray(), Charsets.US_ASCII)
        record.serial = digits.takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: certificate.serialNumber.toString()
        record.expiresAt = WorkshopBackend.stamp(expiry)
        record.checkedAt = WorkshopBackend.stamp(now)
        record.csdStatus = if (expiry.isBefore(now)) "expired" else "local_valid"
    }

    private fun timbres(account: Account, record: FiscalRecord): Map<String, Any?> {
        val queried = record.balanceCheckedAt.isNotBlank()
        return mapOf(
            "available" to record.configured,
            "company_id" to account.companyId,
            "rfc" to record.data["rfc"].orEmpty(),
            "test_mode" to true,
            "quantity" to record.stamps.takeIf { queried },
            "status" to if (queried) "ok" else "unqueried",
            "checked_at" to record.balanceCheckedAt,
            "valid_until" to if (queried) WorkshopBackend.stamp(now().plus(Duration.ofDays(365))).take(10) else "",
            "expired" to false,
            "stale" to false,
            "message" to "",
        )
    }

    private fun profile(account: Account): Map<String, Any?> {
        val record = recordOf(account.companyId)
        val data = record.data
        return mapOf(
            "configured" to record.configured,
            "revision" to record.revision,
            "company_name" to account.companyName,
            "company_id" to account.companyId,
            "legal_name" to data["legal_name"].orEmpty(),
            "rfc" to data["rfc"].orEmpty(),
            "regime" to data["regime"].orEmpty(),
            "street" to data["street"].orEmpty(),
            "street2" to data["street2"].orEmpty(),
            "city" to data["city"].orEmpty(),
            "zip" to data["zip"].orEmpty(),
            "state_id" to (data["state_id"]?.toLongOrNull() ?: 0L),
            "email" to data["email"].orEmpty(),
            "phone" to data["phone"].orEmpty(),
            "invoice_series" to (data["invoice_series"] ?: "A"),
            "payment_series" to (data["payment_series"] ?: "B"),
            "csd_status" to record.csdStatus,
            "serial" to record.serial,
            "expires_at" to record.expiresAt,
            "checked_at" to record.checkedAt,
            "upload_available" to uploads,
            "can_stamp" to false,
            "provider_status" to record.providerStatus,
            "provider_available" to provider,
            "provider_name" to "iTAdmin · Servidor 1",
            "provider_code" to record.providerCode,
            "provider_message" to record.providerMessage,
            "provider_checked_at" to record.providerCheckedAt,
            "notice" to "",
            "regimes" to records.fiscalRegimes.map { (code, name) -> mapOf("code" to code, "name" to name) },
            "states" to records.states.mapIndexed { index, (_, name) -> mapOf("id" to index + 1L, "name" to name) },
            "onboarding_available" to onboarding,
            "storage_available" to storage,
            "xml_directory" to if (record.configured) "/root/${data["rfc"]}" else "",
            "tax_document" to record.taxDocument?.let {
                mapOf("filename" to it.filename, "file_size" to it.content.size, "sha256" to it.sha256, "uploaded_at" to WorkshopBackend.stamp(it.at), "regimes" to record.taxRegimes)
            },
            "transition_available" to record.configured,
            "transition" to record.transition?.let {
                mapOf(
                    "id" to it.id, "revision" to it.revision, "state" to it.state, "state_label" to STATE_LABELS[it.state],
                    "source_rfc" to it.sourceRfc, "target_rfc" to it.targetRfc, "reason" to it.reason, "review_notes" to it.reviewNotes,
                    "deadline" to WorkshopBackend.stamp(it.deadline), "can_activate" to (it.state == "approved"),
                )
            },
            "issuers" to record.issuers.mapIndexed { index, (rfc, name) ->
                val current = index == record.issuers.lastIndex
                mapOf("company_id" to if (current) account.companyId else account.companyId * 100 + index, "rfc" to rfc, "name" to name, "current" to current)
            },
            "demo_enabled" to (record.providerStatus == "accepted"),
            "timbres" to if (record.configured) timbres(account, record) else null,
        )
    }

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val MAX_BYTES = 5 * 1024 * 1024
        /** The app's own limit for each CSD file (FiscalFileLimit). */
        private const val FILE_LIMIT = 32 * 1024
        private const val PBES2_OID = "1.2.840.113549.1.5.13"
        private val RFC = Regex("^[A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3}$")
        private val OPEN = setOf("requested", "blocked", "approved")
        private val STATE_LABELS = mapOf(
            "requested" to "Solicitud en revisión de Docar",
            "approved" to "Autorizada por Docar: activa el nuevo emisor",
            "cancelled" to "Solicitud cancelada",
            "activated" to "Nuevo emisor activo",
        )
        private val FIELDS = listOf(
            "legal_name", "rfc", "regime", "street", "street2", "city", "zip", "state_id", "email", "phone", "invoice_series", "payment_series",
        )
    }
}
