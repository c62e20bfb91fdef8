/*
 * Part of the backend stand-in (BackendStandIn.kt): the routes through which the app registers and
 * works the signed-in workshop's own customer services, over WorkshopBackend's records, so every
 * change shows in the dashboard and its activity. POST workshops/customer-services registers a
 * service from the intake form (WorkshopCustomerServiceRequest) once per X-Request-ID: a repeated id
 * answers the service its first call created, and GET workshops/customer-services/registration/{id}
 * tells whether an id was registered. .../actions applies one of the actions serviceJson offers for
 * the service's state (NEXT_ACTIONS), .../budget-status sets its budget, and .../details edits its
 * data against the revision the app last read. GET workshops/vehicles/lookup finds the workshop's
 * earlier visits of a vehicle by VIN or plates, each with the intake data a new visit starts from.
 */
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** A service's editable data as the intake form sends it, checked and trimmed. */
class ServiceDetails(
    val customerName: String,
    val customerEmail: String,
    val customerPhone: String,
    val brand: String,
    val model: String,
    val year: Int,
    val unitNumber: String,
    val plate: String,
    val vin: String,
    val odometer: Int,
    val title: String,
    val request: String,
    val internalNotes: String,
    val notes: String,
    val estimatedDelivery: LocalDate?,
    val inviteClient: Boolean,
    val visitKind: String,
    val previousServiceId: Long,
)

class ServicesBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    init {
        backend.route("POST", "workshops/customer-services") { call -> register(call) }
        // The id is whatever X-Request-ID the registration carried; the app encodes a slash in it,
        // which the server's decoded path turns back into one, so it is read whole from the path
        // rather than as one {segment}.
        backend.route("GET", "$REGISTRATION.+") { call -> registration(call) }
        backend.route("POST", "workshops/customer-services/{serviceId}/actions") { call -> act(call) }
        backend.route("POST", "workshops/customer-services/{serviceId}/budget-status") { call ->
            change(call) { companyId, service ->
                val status = call.text("status")
                if (status.isBlank()) throw Failure(422, "validation_error", "Elige el estado del presupuesto.")
                records.setBudgetStatus(companyId, service.id, status)
            }
        }
        backend.route("POST", "workshops/customer-services/{serviceId}/details") { call ->
            change(call) { companyId, service ->
                val revision = number(call.body.get("revision"))
                    ?: throw Failure(422, "validation_error", "Falta la versión de la ficha que editaste. Actualiza antes de guardar.")
                val fields = call.body.get("fields")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?: throw Failure(422, "validation_error", "Faltan los datos de la ficha.")
                records.updateDetails(companyId, service.id, revision, details(fields, companyId, intake = false) { Failure(422, "validation_error", it) })
            }
        }
        backend.route("GET", "workshops/vehicles/lookup") { call -> lookup(call) }
    }

    private fun register(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        registered(companyId, requestId)?.let {
            return mapOf("service" to records.serviceJson(it), "replayed" to true, "message" to "Este registro ya estaba guardado como ${it.reference}; no se creó otro servicio.")
        }
        val details = details(call.body, companyId, intake = true) { Failure(400, "INVALID_CUSTOMER_SERVICE", it) }
        // A service seeded from history may bring a copy of the earlier quotation, checked before anything is stored.
        val quotation = call.body.get("initial_quotation")?.takeIf { it.isJsonObject }?.let { records.quotations.copy(it.asJsonObject) }
        val service = records.addService(
            companyId, details.customerName, details.brand, details.model, details.year, details.title,
            customerEmail = details.customerEmail, customerPhone = details.customerPhone, plate = details.plate, vin = details.vin,
            unitNumber = details.unitNumber, odometer = details.odometer, request = details.request, internalNotes = details.internalNotes,
            estimatedDelivery = details.estimatedDelivery, notes = details.notes, inviteClient = details.inviteClient,
            visitKind = details.visitKind, previousServiceId = details.previousServiceId,
        )
        quotation?.invoke(service)
        if (requestId.isNotEmpty()) records.workshopOf(companyId).registrations[requestId] = service.id
        return mapOf("service" to records.serviceJson(service), "replayed" to false, "message" to "Servicio ${service.reference} registrado.")
    }

    private fun registration(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val service = registered(companyId, call.path.removePrefix(REGISTRATION))
        return mapOf("found" to (service != null), "service" to service?.let { records.serviceJson(it) })
    }

    /** The service that the registration with this X-Request-ID created in the workshop, if any. */
    private fun registered(companyId: Long, requestId: String): WorkshopService? {
        val workshop = records.workshops[companyId] ?: return null
        val serviceId = requestId.takeIf { it.isNotEmpty() }?.let { workshop.registrations[it] } ?: return null
        return workshop.services.firstOrNull { it.id == serviceId }
    }

    private fun act(call: Call) = change(call) { companyId, service ->
        val action = call.text("action")
        val note = call.text("note")
        if (action.isBlank()) throw Failure(422, "validation_error", "Elige una acción.")
        val offered = WorkshopBackend.NEXT_ACTIONS[service.state].orEmpty()
        if (offered.none { it[0] == action }) {
            val label = WorkshopBackend.NEXT_ACTIONS.values.flatten().firstOrNull { it[0] == action }?.get(1)
                ?: throw Failure(409, "action_not_available", "La acción «$action» no existe para los servicios del taller.")
            throw Failure(
                409,
                "action_not_available",
                "El servicio está ${WorkshopBackend.STATE_LABELS[service.state]!!.lowercase()}; «$label» ya no está disponible. Actualiza para ver su estado.",
            )
        }
        // As serviceJson's next_actions says: only the note action requires a note.
        if (action == "note") {
            if (note.isBlank()) throw Failure(422, "note_required", "Agrega una nota breve antes de continuar.")
            records.addNote(companyId, service.id, note)
        } else {
            val state = WorkshopBackend.ACTION_STATES[action]
                ?: throw Failure(409, "action_not_available", "La acción «$action» no está disponible.")
            records.setState(companyId, service.id, state, note)
        }
    }

    /**
     * Runs a change to one of the workshop's services and answers it as WorkshopCustomerServiceActionResult.
     * A change whose X-Request-ID this route already applied to the service is not applied again:
     * the answer is the service as it is now, marked replayed.
     */
    private fun change(call: Call, apply: (Long, WorkshopService) -> WorkshopService): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val serviceId = call.params["serviceId"]?.toLongOrNull() ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")
        val service = records.findService(companyId, serviceId)
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        val key = "${call.path} $requestId"
        val workshop = records.workshopOf(companyId)
        if (requestId.isNotEmpty() && workshop.applied[key] == service.id) {
            return mapOf("service" to records.serviceJson(service), "replayed" to true)
        }
        val changed = apply(companyId, service)
        if (requestId.isNotEmpty()) workshop.applied[key] = changed.id
        return mapOf("service" to records.serviceJson(changed), "replayed" to false)
    }

    /** The workshop's visits of the vehicle with this VIN or these plates, newest first. */
    private fun lookup(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val vin = vehicleKey(call.query["vin"])
        val plate = vehicleKey(call.query["plate"])
        if (vin.isEmpty() && plate.isEmpty()) throw Failure(422, "validation_error", "Captura el VIN o las placas del vehículo.")
        val services = records.workshops[companyId]?.services.orEmpty()
        val visits = services
            .filter { (vin.isNotEmpty() && vehicleKey(it.vin) == vin) || (plate.isNotEmpty() && vehicleKey(it.plate) == plate) }
            .sortedWith(compareByDescending<WorkshopService> { it.createdAt }.thenByDescending { it.id })
        return mapOf(
            "matches" to visits.take(LOOKUP_LIMIT).map { records.history.visit(it) },
            "more" to (visits.size > LOOKUP_LIMIT),
        )
    }

    /**
     * Reads and checks the intake form's fields; invalid says how a problem is answered. Brand and
     * model may come as catalog ids alone. Visit kind and previous service count only for an intake:
     * an edit keeps the ones the service was registered with.
     */
    private fun details(json: JsonObject, companyId: Long, intake: Boolean, invalid: (String) -> Failure): ServiceDetails {
        fun text(key: String): String = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        fun whole(key: String, name: String): Int {
            val element = json.get(key)?.takeUnless { it.isJsonNull } ?: return 0
            return number(element) ?: throw invalid("$name no es un número válido.")
        }
        fun id(key: String): Long = json.get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() } ?: 0L
        val brandEntry = records.vehicleBrands.firstOrNull { it.id == id("vehicle_brand_id") }
            ?: records.vehicleBrands.firstOrNull { it.name.equals(text("vehicle_brand"), ignoreCase = true) }
        val brand = text("vehicle_brand").ifBlank { brandEntry?.name.orEmpty() }
        val model = text("vehicle_model").ifBlank { brandEntry?.models?.firstOrNull { it.id == id("vehicle_model_id") }?.name.orEmpty() }
        val year = whole("vehicle_year", "El año del vehículo")
        val title = text("service_title")
        val request = text("service_request")
        val missing = listOfNotNull(
            "el nombre del cliente".takeIf { text("customer_name").isBlank() },
            "la marca del vehículo".takeIf { brand.isBlank() },
            "el modelo del vehículo".takeIf { model.isBlank() },
            "el año del vehículo".takeIf { year == 0 },
            "el servicio solicitado".takeIf { title.isBlank() && request.isBlank() },
        )
        if (missing.isNotEmpty()) {
            throw invalid("Falta capturar ${if (missing.size == 1) missing[0] else missing.dropLast(1).joinToString(", ") + " y " + missing.last()}.")
        }
        val latestYear = LocalDate.ofInstant(Instant.ofEpochMilli(backend.auth.now()), WorkshopBackend.ZONE).year + 1
        if (year <= 1900 || year > latestYear) throw invalid("El año del vehículo no es válido: $year.")
        val email = text("customer_email").lowercase()
        if (email.isNotEmpty() && !EMAIL.matches(email)) throw invalid("El correo del cliente no es válido.")
        val odometer = whole("odometer", "El kilometraje")
        if (odometer < 0) throw invalid("El kilometraje no puede ser negativo.")
        val delivery = text("estimated_delivery").takeIf { it.isNotEmpty() }?.let { date ->
            DATE_FORMATS.firstNotNullOfOrNull { format -> try { LocalDate.parse(date, format) } catch (_: DateTimeParseException) { null } }
                ?: throw invalid("La fecha estimada de entrega no es válida: $date (usa AAAA-MM-DD).")
        }
        var visitKind = "normal"
        var previousServiceId = 0L
        if (intake) {
            visitKind = text("visit_kind").ifBlank { "normal" }
            if (visitKind !in WorkshopBackend.VISIT_KINDS) throw invalid("Tipo de visita desconocido: $visitKind.")
            previousServiceId = id("previous_service_id")
            if (previousServiceId != 0L && records.workshops[companyId]?.services?.none { it.id == previousServiceId } != false) {
                throw invalid("El servicio anterior de este vehículo no existe en el taller.")
            }
            if (visitKind == "warranty" && previousServiceId == 0L) throw invalid("Indica el servicio cuya garantía cubre este reingreso.")
        }
        return ServiceDetails(
            customerName = text("customer_name"),
            customerEmail = email,
            customerPhone = text("customer_phone"),
            brand = brand,
            model = model,
            year = year,
            unitNumber = text("vehicle_unit_number"),
            plate = text("vehicle_plate").uppercase(),
            vin = text("vehicle_vin").uppercase(),
            odometer = odometer,
            // A request without a title is named by its first line.
            title = title.ifBlank { request.lineSequence().first().trim().take(80) },
            request = request,
            internalNotes = text("internal_notes"),
            notes = text("notes"),
            estimatedDelivery = delivery,
            inviteClient = json.get("invite_client")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() } ?: true,
            visitKind = visitKind,
            previousServiceId = previousServiceId,
        )
    }

    /** A whole number sent as a JSON number or numeric text; null when it is neither. */
    private fun number(element: JsonElement?): Int? {
        val primitive = element?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        val value = primitive.asString.trim().toBigDecimalOrNull() ?: return null
        return runCatching { value.intValueExact() }.getOrNull()
    }

    companion object {
        private const val REGISTRATION = "workshops/customer-services/registration/"
        private const val LOOKUP_LIMIT = 10
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val DATE_FORMATS = listOf(DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("dd/MM/yyyy"))

        /** VIN and plates as they are compared: capitals, no spaces or dashes. */
        fun vehicleKey(value: String?): String = value.orEmpty().uppercase().replace(Regex("[\\s-]"), "")
    }
}
