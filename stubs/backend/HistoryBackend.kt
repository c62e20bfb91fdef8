/*
 * Part of the backend stand-in (BackendStandIn.kt): the vehicle history of the workshop's services
 * and their warranties, over WorkshopBackend's records. A vehicle is every service of the workshop
 * with its VIN or plates (ServicesBackend.vehicleKey). GET workshops/customer-services/{id}/vehicle-history
 * answers the service as a visit (VehicleVisit), the vehicle's other visits and its warranty
 * returns, newest first, the vehicle's warranties, the service as a report row and the workshop's
 * warranty settings. GET .../history-seed?action= answers the intake form a new service starts
 * from, for a delivered service: "new" keeps its customer and vehicle, "duplicate" also its work and
 * a copy of its quotation, "warranty" opens a return under its warranty while that is in force.
 * POST .../warranty registers the service's warranty, or replaces the one the app last read: it
 * covers the vehicle for its duration from the delivery (or from a date given) or up to its
 * kilometres from the odometer it starts at, whichever ends first. POST .../warranty-resolution
 * records the decision on a warranty return, with its note, over the decision the app last read.
 * POST workshops/profile/warranty sets the terms the workshop's warranties start from (until then
 * DEFAULT_TERMS: 3 months or 5,000 km).
 */
package stubs.backend

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeParseException

/** What a warranty covers and for how long: duration in unit ("days" or "months"), km 0 for no limit. */
data class WarrantyTerms(val duration: Int, val unit: String, val km: Int, val coverage: String, val conditions: String)

class Warranty(
    val id: Long,
    val terms: WarrantyTerms,
    /** "delivery" when it runs from the day the service was delivered, "manual" from a date given. */
    val startMode: String,
    val startDate: LocalDate,
    val startOdometer: Int,
    val reason: String,
    val registeredAt: Instant,
    val registeredBy: String,
) {
    val endDate: LocalDate get() = if (terms.unit == "months") startDate.plusMonths(terms.duration.toLong()) else startDate.plusDays(terms.duration.toLong())
    val maxOdometer: Int? get() = (startOdometer + terms.km).takeIf { terms.km > 0 }
}

/** The workshop's decision on a warranty return ("approved" or "rejected") and the note it gave. */
class Claim(val decision: String, val note: String)

class HistoryBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    /** By company id. */
    private val settings = mutableMapOf<Long, WarrantyTerms>()
    /** By the id of the service each one covers. */
    private val warranties = mutableMapOf<Long, Warranty>()
    /** By the id of the warranty return each one decides. */
    private val claims = mutableMapOf<Long, Claim>()
    private var nextId = 1L

    init {
        backend.route("GET", "$PATH/vehicle-history") { call -> history(service(call)) }
        backend.route("GET", "$PATH/history-seed") { call -> mapOf("seed" to seed(service(call), call.query["action"].orEmpty())) }
        backend.route("POST", "$PATH/warranty") { call -> register(call, service(call)) }
        backend.route("POST", "$PATH/warranty-resolution") { call -> resolve(call, service(call)) }
        backend.route("POST", "workshops/profile/warranty") { call ->
            val companyId = backend.auth.session(call).account.companyId
            settings[companyId] = terms(call.body)
            mapOf("saved" to true, "settings" to settingsJson(companyId))
        }
    }

    /** The workshop's warranty terms as WarrantySettings. */
    fun settingsJson(companyId: Long): Map<String, Any?> = termsJson(settings[companyId] ?: DEFAULT_TERMS)

    /** The service's warranty as ServiceWarranty, or null when it has none. */
    fun warrantyJson(service: WorkshopService): Map<String, Any?>? {
        val warranty = warranties[service.id] ?: return null
        val today = LocalDate.ofInstant(now(), WorkshopBackend.ZONE)
        // The highest reading the workshop has of the vehicle.
        val odometer = vehicle(service).maxOf { it.odometer }
        val (status, label) = when {
            today.isAfter(warranty.endDate) -> "expired" to "Vencida"
            warranty.maxOdometer?.let { odometer > it } == true -> "expired" to "Vencida por kilometraje"
            else -> "active" to "Vigente"
        }
        return termsJson(warranty.terms) + mapOf(
            "id" to warranty.id,
            "start_mode" to warranty.startMode,
            "start_date" to warranty.startDate.toString(),
            "end_date" to warranty.endDate.toString(),
            "start_odometer" to warranty.startOdometer,
            "max_odometer" to warranty.maxOdometer,
            "status" to status,
            "status_label" to label,
            "reason" to warranty.reason,
            "registered_at" to WorkshopBackend.stamp(warranty.registeredAt),
            "registered_by" to warranty.registeredBy,
        )
    }

    /** The service as a visit of its vehicle (VehicleVisit), with the intake data a new visit starts from. */
    fun visit(service: WorkshopService): Map<String, Any?> {
        val services = records.workshops[service.companyId]?.services.orEmpty()
        val previous = services.firstOrNull { it.id == service.previousServiceId && it.id != 0L }
        val claim = claims[service.id]
        return mapOf(
            "id" to service.id,
            "reference" to service.reference,
            "vehicle" to service.vehicle,
            "customer_name" to service.customerName,
            "vehicle_plate" to service.plate,
            "vehicle_vin" to service.vin,
            "odometer" to service.odometer,
            "title" to service.title,
            "state" to service.state,
            "created_at" to WorkshopBackend.stamp(service.createdAt),
            "visit_kind" to service.visitKind,
            "previous_service_id" to (previous?.id ?: 0L),
            "previous_reference" to previous?.reference.orEmpty(),
            "claim_decision" to claim?.decision.orEmpty(),
            "claim_resolution" to claim?.note.orEmpty(),
            // The customer and vehicle as this visit left them; what the work was stays with it.
            "seed" to records.requestJson(service) + mapOf(
                "service_title" to "", "service_request" to "", "internal_notes" to "", "estimated_delivery" to "", "notes" to "",
                "visit_kind" to "normal", "previous_service_id" to 0L, "previous_reference" to "",
            ),
            "warranty" to warrantyJson(service),
            "claimed_warranty" to previous?.takeIf { service.visitKind == "warranty" }?.let { warrantyJson(it) },
            "warranty_return_count" to services.count { it.visitKind == "warranty" && it.previousServiceId == service.id },
        )
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    /** The signed-in workshop's service named by the path. */
    private fun service(call: Call): WorkshopService {
        val companyId = backend.auth.session(call).account.companyId
        val serviceId = call.params["serviceId"]?.toLongOrNull() ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")
        return records.findService(companyId, serviceId)
    }

    /** The services of the same vehicle as this one (same VIN or plates), itself included, newest first. */
    private fun vehicle(service: WorkshopService): List<WorkshopService> {
        val vin = ServicesBackend.vehicleKey(service.vin)
        val plate = ServicesBackend.vehicleKey(service.plate)
        return records.workshops[service.companyId]?.services.orEmpty()
            .filter {
                it.id == service.id ||
                    (vin.isNotEmpty() && ServicesBackend.vehicleKey(it.vin) == vin) ||
                    (plate.isNotEmpty() && ServicesBackend.vehicleKey(it.plate) == plate)
            }
            .sortedWith(compareByDescending<WorkshopService> { it.createdAt }.thenByDescending { it.id })
    }

    /** Answered as VehicleHistory. */
    private fun history(service: WorkshopService): Map<String, Any?> {
        val vehicle = vehicle(service)
        val others = vehicle.filter { it.id != service.id }
        val returns = vehicle.filter { it.visitKind == "warranty" }
        return mapOf(
            "service" to visit(service),
            "visits" to others.take(LIMIT).map { visit(it) },
            "more" to (others.size > LIMIT),
            "warranties" to vehicle.mapNotNull { warrantyJson(it) },
            "report_row" to records.reports.rowJson(service, basis = "created"),
            "warranty_settings" to settingsJson(service.companyId),
            "warranty_returns" to returns.take(LIMIT).map { visit(it) },
            "warranty_returns_more" to (returns.size > LIMIT),
        )
    }

    /** The intake form (WorkshopCustomerServiceRequest) a new service of the delivered service's vehicle starts from. */
    private fun seed(service: WorkshopService, action: String): Map<String, Any?> {
        if (action !in ACTIONS) throw Failure(422, "validation_error", "Acción de historial desconocida: $action.")
        if (service.state != "delivered") throw Failure(409, "service_not_delivered", "El servicio ${service.reference} aún no se entrega.")
        val warranty = warrantyJson(service)
        if (action == "warranty" && warranty?.get("status") != "active") {
            throw Failure(
                409,
                "warranty_not_active",
                if (warranty == null) "El servicio ${service.reference} no tiene garantía registrada." else "La garantía de ${service.reference} ya no cubre el vehículo: ${warranty["status_label"]}.",
            )
        }
        val duplicate = action == "duplicate"
        return records.requestJson(service) + mapOf(
            "odometer" to 0,
            "service_title" to if (duplicate) service.title else "",
            "service_request" to if (duplicate) service.request else "",
            "internal_notes" to if (duplicate) service.internalNotes else "",
            "estimated_delivery" to "",
            "notes" to if (action == "warranty") "Revisión por garantía: ${service.title}" else "",
            "visit_kind" to if (action == "warranty") "warranty" else "normal",
            "previous_service_id" to service.id,
            "previous_reference" to service.reference,
            "previous_odometer" to service.odometer,
            "warranty_id" to if (action == "warranty") warranty!!["id"] else 0L,
            "history_action" to action,
            "history_revision" to service.revision.toString(),
            // The app reads the lines, currency and VAT of it (HistoryQuotationCopy).
            "initial_quotation" to if (duplicate) records.quotations.quotationJson(service) else null,
        )
    }

    /** Terms as WarrantySettings and WarrantyRequest send them, checked. */
    private fun terms(json: JsonObject): WarrantyTerms {
        fun text(key: String) = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val duration = text("duration").toIntOrNull()?.takeIf { it > 0 }
            ?: throw Failure(422, "validation_error", "La duración de la garantía debe ser mayor que cero.")
        val unit = text("unit")
        if (unit !in UNITS) throw Failure(422, "validation_error", "Unidad de duración desconocida: $unit.")
        val km = text("km").toIntOrNull()?.takeIf { it >= 0 }
            ?: throw Failure(422, "validation_error", "Los kilómetros de la garantía no son válidos.")
        val coverage = text("coverage")
        if (coverage.isEmpty()) throw Failure(422, "validation_error", "Describe qué cubre la garantía.")
        return WarrantyTerms(duration, unit, km, coverage, text("conditions"))
    }

    private fun termsJson(terms: WarrantyTerms): Map<String, Any?> =
        mapOf("duration" to terms.duration, "unit" to terms.unit, "km" to terms.km, "coverage" to terms.coverage, "conditions" to terms.conditions)

    /** WarrantyRequest: revision is the id of the warranty the app last read, 0 for none. */
    private fun register(call: Call, service: WorkshopService): Map<String, Any?> {
        val current = warranties[service.id]
        if (call.text("revision").toLongOrNull() != (current?.id ?: 0L)) {
            throw Failure(409, "revision_conflict", "La garantía del servicio cambió en otro dispositivo. Actualiza antes de guardar.")
        }
        val terms = terms(call.body)
        val reason = call.text("reason")
        if (current != null && reason.isEmpty()) throw Failure(422, "reason_required", "Explica por qué cambias la garantía registrada.")
        val mode = call.text("start_mode")
        val start = when (mode) {
            "delivery" -> service.stateTimes["delivered"]?.let { LocalDate.ofInstant(it, WorkshopBackend.ZONE) }
                ?: throw Failure(409, "service_not_delivered", "El servicio aún no se entrega; indica la fecha en que empieza la garantía.")
            "manual" -> call.text("start_date").let { date ->
                try { LocalDate.parse(date) } catch (_: DateTimeParseException) {
                    throw Failure(422, "validation_error", "La fecha de inicio de la garantía no es válida: $date (usa AAAA-MM-DD).")
                }
            }
            else -> throw Failure(422, "validation_error", "Indica desde cuándo corre la garantía.")
        }
        val odometer = call.text("start_odometer").toIntOrNull()?.takeIf { it >= 0 }
            ?: throw Failure(422, "validation_error", "El kilometraje inicial de la garantía no es válido.")
        warranties[service.id] = Warranty(nextId++, terms, mode, start, odometer, reason, now(), backend.auth.session(call).account.name)
        return mapOf("service" to records.serviceJson(service), "replayed" to false)
    }

    /** WarrantyResolutionRequest, on a warranty return; previous_decision and previous_resolution are what the app last read. */
    private fun resolve(call: Call, service: WorkshopService): Map<String, Any?> {
        if (service.visitKind != "warranty") throw Failure(409, "not_a_warranty_return", "${service.reference} no es un reingreso por garantía.")
        val decision = call.text("decision")
        if (decision !in DECISIONS) throw Failure(422, "validation_error", "Elige si la garantía cubre el reingreso.")
        val claim = claims[service.id]
        if (call.text("previous_decision") != claim?.decision.orEmpty() || call.text("previous_resolution") != claim?.note.orEmpty()) {
            throw Failure(409, "revision_conflict", "La resolución de la garantía cambió en otro dispositivo. Actualiza antes de guardar.")
        }
        val note = call.text("note")
        if (note.isEmpty()) throw Failure(422, "note_required", "Escribe la nota de la resolución de la garantía.")
        claims[service.id] = Claim(decision, note)
        return mapOf("service" to records.serviceJson(service), "replayed" to false)
    }

    companion object {
        private const val PATH = "workshops/customer-services/{serviceId}"
        private const val LIMIT = 20
        private val ACTIONS = setOf("new", "duplicate", "warranty")
        private val UNITS = setOf("days", "months")
        private val DECISIONS = setOf("approved", "rejected")
        private val DEFAULT_TERMS = WarrantyTerms(
            3, "months", 5_000, "Mano de obra y refacciones instaladas en el servicio.",
            "No cubre desgaste normal, mal uso ni reparaciones hechas en otro taller.",
        )
    }
}
