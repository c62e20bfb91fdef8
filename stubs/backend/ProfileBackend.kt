/*
 * Part of the backend stand-in (BackendStandIn.kt): the settings each workshop changes in the app's
 * profile, answered in its dashboard's profile (profileJson) so a change shows after a reload.
 * POST workshops/profile/background stores the home background, an image that must decode (JPEG or
 * PNG, up to 10 MB), or clears it; .../quotation-logo likewise the logo of the quotations (JPEG or
 * PNG, up to 1.5 MB and 12 megapixels); .../quotation-conditions the conditions new quotations
 * start from (up to 4,000 characters; empty clears them); .../quotation-vat the VAT rate and whether
 * new quotations add it, which QuotationBackend.kt's previews and saves use. POST
 * workshops/mobile-access/unlink-request files a request to unlink the workshop's mobile access,
 * with its reason, while none is pending, once per X-Request-ID (a repeated id answers the request
 * it filed, marked replayed); .../unlink-cancel withdraws the pending one. The warranty defaults
 * are HistoryBackend.kt's.
 */
package stubs.backend

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

/** An image as the workshop sent it, with its type read from its first bytes. */
class StoredImage(val bytes: ByteArray, val mimeType: String)

/** A request to unlink the mobile access, pending until Docar reviews it or the workshop withdraws it. */
class UnlinkRequest(val id: Long, val reason: String, val requestId: String) {
    val folio: String get() = "DES-%05d".format(id)
}

class WorkshopSettings {
    var background: StoredImage? = null
    var logo: StoredImage? = null
    var conditions = ""
    var vatRate = 16.0
    var vatByDefault = false
    var unlink: UnlinkRequest? = null
}

class ProfileBackend(private val backend: BackendStandIn) {
    /** By company id. */
    private val byCompany = mutableMapOf<Long, WorkshopSettings>()
    private var nextId = 1L

    init {
        backend.route("POST", "workshops/profile/background") { call ->
            val settings = of(call)
            settings.background = if (cleared(call)) null else image(call.text("background_image"), "El fondo", 10 * 1024 * 1024, "10 MB")
            mapOf("saved" to true, "cleared" to (settings.background == null))
        }
        backend.route("POST", "workshops/profile/quotation-logo") { call ->
            val settings = of(call)
            settings.logo = if (cleared(call)) null else image(call.text("logo"), "El logotipo", 1_572_864, "1.5 MB", 12_000_000)
            mapOf("saved" to true, "cleared" to (settings.logo == null))
        }
        backend.route("POST", "workshops/profile/quotation-conditions") { call ->
            val settings = of(call)
            val conditions = call.text("conditions")
            if (conditions.length > 4_000) throw Failure(422, "validation_error", "Las condiciones no pueden pasar de 4000 caracteres.")
            settings.conditions = conditions
            mapOf("saved" to true, "cleared" to conditions.isEmpty())
        }
        backend.route("POST", "workshops/profile/quotation-vat") { call ->
            val settings = of(call)
            val rate = call.text("rate").toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
                ?: throw Failure(422, "validation_error", "La tasa de IVA debe estar entre 0 y 100 %.")
            val byDefault = call.body.get("default_enabled")?.asBoolean ?: false
            settings.vatRate = rate
            settings.vatByDefault = byDefault
            mapOf("saved" to true, "settings" to vatJson(settings))
        }
        backend.route("POST", "workshops/mobile-access/unlink-request") { call ->
            val settings = of(call)
            val requestId = call.header("X-Request-ID").orEmpty()
            val pending = settings.unlink
            if (pending != null && requestId.isNotEmpty() && pending.requestId == requestId) return@route unlinkJson(pending, replayed = true)
            if (pending != null) throw Failure(409, "unlink_pending", "Ya hay una solicitud de desvinculación (${pending.folio}) en revisión.")
            val reason = call.text("reason")
            if (reason.isEmpty()) throw Failure(422, "validation_error", "Captura el motivo para solicitar el cambio de cuenta.")
            if (reason.length > 1_000) throw Failure(422, "validation_error", "El motivo no puede pasar de 1000 caracteres.")
            UnlinkRequest(nextId++, reason, requestId).also { settings.unlink = it }.let { unlinkJson(it, replayed = false) }
        }
        backend.route("POST", "workshops/mobile-access/unlink-cancel") { call ->
            val settings = of(call)
            val pending = settings.unlink ?: throw Failure(409, "unlink_not_pending", "No hay una solicitud de desvinculación pendiente.")
            settings.unlink = null
            mapOf("cancelled" to true, "message" to "Solicitud ${pending.folio} cancelada. El acceso móvil sigue vinculado a esta cuenta.")
        }
    }

    /** The workshop's settings, or the ones it starts with, without keeping them. */
    fun settingsOf(companyId: Long): WorkshopSettings = byCompany[companyId] ?: WorkshopSettings()

    /** The profile's fields these settings fill, as WorkshopProfileData names them. */
    fun profileJson(companyId: Long): Map<String, Any?> {
        val settings = settingsOf(companyId)
        return mapOf(
            "mobile_unlink_pending" to (settings.unlink != null),
            "background_image" to settings.background?.let { Base64.getEncoder().encodeToString(it.bytes) },
            "background_mime_type" to settings.background?.mimeType,
            "quotation_logo" to settings.logo?.let { Base64.getEncoder().encodeToString(it.bytes) },
            "quotation_conditions" to settings.conditions.ifEmpty { null },
            "quotation_vat" to vatJson(settings),
        )
    }

    /** As WorkshopVatSettings. */
    fun vatJson(settings: WorkshopSettings): Map<String, Any?> = mapOf("rate" to settings.vatRate, "default_enabled" to settings.vatByDefault)

    /** The signed-in workshop's settings, kept from now on. */
    private fun of(call: Call): WorkshopSettings = byCompany.getOrPut(backend.auth.session(call).account.companyId) { WorkshopSettings() }

    private fun cleared(call: Call): Boolean = call.body.get("clear")?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    /** The image sent in base64, checked as the app tells the user: a JPEG or PNG that decodes, within its limits. */
    private fun image(base64: String, what: String, maxBytes: Int, limit: String, maxPixels: Long = Long.MAX_VALUE): StoredImage {
        val bytes = runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw Failure(422, "validation_error", "$what no llegó completo. Elige la imagen otra vez.")
        if (bytes.size > maxBytes) throw Failure(422, "image_too_large", "$what debe pesar hasta $limit.")
        val notImage = Failure(422, "invalid_image", "$what debe ser una imagen JPG o PNG.")
        val mimeType = when {
            bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
            bytes.size > 8 && bytes.copyOf(8).contentEquals(PNG) -> "image/png"
            else -> throw notImage
        }
        val decoded = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: throw notImage
        if (decoded.width.toLong() * decoded.height > maxPixels) {
            throw Failure(422, "image_too_large", "$what no puede pasar de ${maxPixels / 1_000_000} megapíxeles.")
        }
        return StoredImage(bytes, mimeType)
    }

    private fun unlinkJson(request: UnlinkRequest, replayed: Boolean): Map<String, Any?> = mapOf(
        "id" to request.id,
        "sent" to true,
        "replayed" to replayed,
        "message" to "Solicitud ${request.folio} enviada. Docar validará la identidad antes de liberar el acceso.",
    )

    companion object {
        private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
