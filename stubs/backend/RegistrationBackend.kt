/*
 * Part of the backend stand-in (BackendStandIn.kt): workshop registration. POST
 * workshops/applications checks an application against the catalogs that WorkshopBackend answers
 * at GET workshops/catalogs, stores it once per X-Request-ID (a repeated id answers the stored one,
 * marked replayed) and answers its folio and state. Without a session (a blank Authorization) the
 * application is only kept, for Docar's staff to review; with one, the account's workshop takes its
 * data (name, RFC, phone, address, location, specialties, schedule, and the photos as the
 * workshop's own evidence, cover first) and the account's registration_required turns false.
 */
package stubs.backend

import com.google.gson.JsonObject
import java.time.Instant
import java.util.Base64

/** An application as received: its JSON body and its photos decoded, cover first. */
class WorkshopApplication(val reference: String, val requestId: String, val accountId: Long?, val body: JsonObject, val photos: List<ByteArray>, val receivedAt: Instant)

class RegistrationBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    val applications = mutableListOf<WorkshopApplication>()

    init {
        backend.route("POST", "workshops/applications") { call -> receive(call) }
    }

    private fun receive(call: Call): Map<String, Any?> {
        val account = call.header("Authorization")?.takeIf { it.isNotBlank() }?.let { backend.auth.session(call).account }
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        applications.firstOrNull { requestId.isNotEmpty() && it.requestId == requestId }?.let { return answer(it, replayed = true) }
        val photos = validate(call)
        val application = WorkshopApplication(
            "SOL-%05d".format(applications.size + 1), requestId, account?.id, call.body, photos.map { it.second }, Instant.ofEpochMilli(backend.auth.now()),
        )
        applications += application
        account?.let { register(it, call, photos) }
        return answer(application, replayed = false)
    }

    /** The photos with their bytes, cover first, once every field checks out; otherwise 422 with the first problem. */
    private fun validate(call: Call): List<Pair<JsonObject, ByteArray>> {
        fun fail(message: String): Nothing = throw Failure(422, "validation_error", message)
        val body = call.body
        if (body.get("privacy_accepted")?.asBoolean != true) fail("Acepta el aviso de privacidad.")
        if (listOf("name", "legal_name", "responsible_name", "street", "city").any { call.text(it).isBlank() }) {
            fail("Captura el nombre comercial, la razón social, el responsable, la calle y la ciudad.")
        }
        if (!VAT.matches(call.text("vat"))) fail("El RFC ${call.text("vat")} no es válido.")
        if (!EMAIL.matches(call.text("email"))) fail("Captura un correo electrónico válido.")
        if (call.text("phone").isBlank() && call.text("mobile").isBlank()) fail("Captura un teléfono o WhatsApp.")
        if ((body.get("state_id")?.asLong ?: 0L) !in 1L..records.states.size) fail("Elige un estado del catálogo.")
        if (!Regex("\\d{5}").matches(call.text("zip"))) fail("El código postal debe tener 5 dígitos.")
        val latitude = body.get("latitude")?.asDouble ?: 0.0
        val longitude = body.get("longitude")?.asDouble ?: 0.0
        if ((latitude == 0.0 && longitude == 0.0) || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) fail("Captura la ubicación GPS del taller.")
        val specialties = body.getAsJsonArray("specialty_ids")?.map { it.asLong }.orEmpty()
        if (specialties.isEmpty() || specialties.any { it !in 1L..records.specialties.size }) fail("Elige especialidades del catálogo.")
        val open = body.getAsJsonArray("schedule")?.map { it.asJsonObject }.orEmpty().filter { it.get("is_open")?.asBoolean == true }
        if (open.isEmpty()) fail("Indica por lo menos un día de servicio.")
        if (open.any { day ->
                val opening = day.get("opening")?.asString.orEmpty()
                val closing = day.get("closing")?.asString.orEmpty()
                !TIME.matches(opening) || !TIME.matches(closing) || opening >= closing
            }
        ) fail("Revisa las horas de apertura y cierre.")
        if (records.fiscalRegimes.none { it.first == call.text("fiscal_regime_code") }) fail("Elige un régimen fiscal del catálogo.")
        val photos = body.getAsJsonArray("photos")?.map { it.asJsonObject }.orEmpty()
        if (photos.size !in 1..4) fail("Envía de 1 a 4 fotografías del taller.")
        if (photos.count { it.get("is_cover")?.asBoolean == true } != 1) fail("Marca una fotografía como portada.")
        return photos.sortedByDescending { it.get("is_cover")?.asBoolean == true }.map { photo ->
            val bytes = runCatching { Base64.getDecoder().decode(photo.get("data").asString) }.getOrNull()?.takeIf { it.isNotEmpty() }
            photo to (bytes ?: fail("No se pudo leer la fotografía ${photo.get("filename")?.asString.orEmpty()}."))
        }
    }

    /** The signed-in account's workshop takes the application's data; its registration is no longer pending. */
    private fun register(account: Account, call: Call, photos: List<Pair<JsonObject, ByteArray>>) {
        val body = call.body
        account.companyName = call.text("name")
        account.businessVat = call.text("vat")
        account.primaryPhone = call.text("phone").ifBlank { call.text("mobile") }
        val workshop = records.workshopOf(account.companyId)
        val state = records.states[body.get("state_id").asInt - 1].second
        workshop.address = listOf(call.text("street"), call.text("street2"), call.text("city"), "$state ${call.text("zip")}").filter { it.isNotBlank() }.joinToString(", ")
        workshop.latitude = body.get("latitude").asDouble
        workshop.longitude = body.get("longitude").asDouble
        workshop.locationAccuracy = body.get("location_accuracy")?.asDouble ?: 0.0
        workshop.specialties = body.getAsJsonArray("specialty_ids").map { records.specialties[it.asInt - 1] }
        workshop.schedule = body.getAsJsonArray("schedule").map { it.asJsonObject }.map { day ->
            val key = day.get("day").asString
            ScheduleDay(
                key, workshop.schedule.firstOrNull { it.day == key }?.label ?: key, day.get("is_open").asBoolean,
                day.get("opening")?.asString.orEmpty(), day.get("closing")?.asString.orEmpty(),
            )
        }
        photos.forEach { (photo, bytes) ->
            records.addEvidence(
                account.companyId, title = photo.get("title")?.asString.orEmpty(), content = bytes,
                description = photo.get("description")?.asString.orEmpty(), filename = photo.get("filename")?.asString.orEmpty(),
            )
        }
        account.registrationRequired = false
    }

    private fun answer(application: WorkshopApplication, replayed: Boolean) = mapOf(
        "reference" to application.reference,
        "state" to "received",
        "state_label" to "Recibida",
        "received_at" to WorkshopBackend.stamp(application.receivedAt),
        "replayed" to replayed,
        "message" to "Recibimos la solicitud de ${application.body.get("name").asString.trim()}. Docar revisará los datos y escribirá a ${application.body.get("email").asString.trim().lowercase()}.",
    )

    companion object {
        private val VAT = Regex("[A-ZÑ&]{3,4}\\d{6}[A-Z0-9]{3}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")
    }
}
