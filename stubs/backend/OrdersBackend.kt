/*
 * Part of the backend stand-in (BackendStandIn.kt): the services that Docar's customers ordered from
 * each workshop through Docar, which a real backend holds as its customers place them; here a test
 * or the host run seeds them with addOrder, kept apart from WorkshopBackend's records (so a workshop
 * with orders still gets its first dashboard's services). The dashboard lists them as its services
 * (orderJson, WorkshopServiceData) with the next actions each one's state offers, and counts them in
 * its metrics. POST workshops/services/{id}/actions applies one of those actions: it refuses one the
 * state doesn't offer and one without the note it requires, otherwise moves the order to the
 * action's state, keeps the note as its latest, and answers it (WorkshopServiceActionResult), once
 * per X-Request-ID: a repeated id answers the order as it is now, marked replayed.
 */
package stubs.backend

import java.time.Instant

/** An action that an order's state offers, and the state it moves the order to. */
class OrderAction(val key: String, val label: String, val description: String, val noteRequired: Boolean, val to: String)

/** A service that a Docar customer ordered from the workshop; its lines are what the customer ordered. */
class Order(val id: Long, val customer: String, val vehicle: String, val lines: List<QuotationLine>, val createdAt: Instant) {
    var state = "requested"
    var latestNote = ""
    var updatedAt = createdAt
    /** Every action the app asked for on it, refused ones too, as "action: note". */
    val asked = mutableListOf<String>()
    val reference: String get() = "DOC-%05d".format(id)
    /** Still with the workshop: neither delivered nor rejected. */
    val active: Boolean get() = state in OrdersBackend.ACTIONS
}

class OrdersBackend(private val backend: BackendStandIn) {
    /** By company id. */
    private val byCompany = mutableMapOf<Long, MutableList<Order>>()
    /** The company and X-Request-ID of each action applied, with the order it changed. */
    private val applied = mutableMapOf<String, Long>()
    private var nextId = 1L

    init {
        backend.route("POST", "workshops/services/{serviceId}/actions") { call -> act(call) }
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    /** The workshop's orders, newest first. */
    fun of(companyId: Long): List<Order> = byCompany[companyId].orEmpty().sortedByDescending { it.id }

    /** An order a Docar customer placed with the workshop, already in state (with note as its latest). */
    fun addOrder(companyId: Long, customer: String, vehicle: String, lines: List<QuotationLine>, state: String = "requested", note: String = ""): Order = synchronized(backend) {
        if (state !in STATES) throw Failure(422, "validation_error", "Estado de pedido desconocido: $state.")
        Order(nextId++, customer.trim(), vehicle.trim(), lines, now()).also {
            it.state = state
            it.latestNote = note.trim()
            byCompany.getOrPut(companyId) { mutableListOf() } += it
        }
    }

    private fun act(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val order = byCompany[companyId]?.firstOrNull { it.id == call.params["serviceId"]?.toLongOrNull() }
            ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")
        val requestId = call.header("X-Request-ID")?.trim().orEmpty()
        if (requestId.isNotEmpty() && applied["$companyId $requestId"] == order.id) return mapOf("service" to orderJson(order), "replayed" to true)
        val key = call.text("action")
        val note = call.text("note")
        order.asked += "$key: $note"
        if (key.isBlank()) throw Failure(422, "validation_error", "Elige una acción.")
        val action = ACTIONS[order.state].orEmpty().firstOrNull { it.key == key }
            ?: throw Failure(409, "action_not_available", "El pedido está ${STATES.getValue(order.state).first.lowercase()}; «$key» no está disponible. Actualiza para ver su estado.")
        if (action.noteRequired && note.isBlank()) throw Failure(422, "note_required", "Agrega una nota breve antes de continuar.")
        order.state = action.to
        if (note.isNotBlank()) order.latestNote = note
        order.updatedAt = now()
        if (requestId.isNotEmpty()) applied["$companyId $requestId"] = order.id
        return mapOf("service" to orderJson(order), "replayed" to false)
    }

    /** The order as WorkshopServiceData reads it. */
    fun orderJson(order: Order): Map<String, Any?> {
        val (label, customerLabel) = STATES.getValue(order.state)
        return mapOf(
            "id" to order.id,
            "reference" to order.reference,
            "state" to order.state,
            "state_label" to label,
            "mobile_state" to order.state,
            "mobile_state_label" to customerLabel,
            "customer" to order.customer,
            "vehicle" to order.vehicle,
            "amount_total" to order.lines.sumOf { it.quantity * it.priceUnit },
            "currency" to "MXN",
            "created_at" to WorkshopBackend.stamp(order.createdAt),
            "updated_at" to WorkshopBackend.stamp(order.updatedAt),
            "latest_note" to order.latestNote,
            "evidence_count" to 0,
            "lines" to order.lines.mapIndexed { index, line ->
                mapOf("id" to index + 1L, "product" to line.name, "quantity" to line.quantity, "uom" to "Unidad", "type" to "service", "price_unit" to line.priceUnit)
            },
            "next_actions" to ACTIONS[order.state].orEmpty().map {
                mapOf("key" to it.key, "label" to it.label, "description" to it.description, "note_required" to it.noteRequired)
            },
            "service_origin" to "docar_customer",
            "service_origin_label" to "Cliente Docar",
        )
    }

    companion object {
        /** Each state's label for the workshop and for the customer in Docar, in the order an order goes through them; a rejection ends it early. */
        val STATES = linkedMapOf(
            "requested" to ("Solicitado" to "Esperando confirmación del taller"),
            "accepted" to ("Aceptado" to "Confirmado por el taller"),
            "in_progress" to ("En proceso" to "En reparación"),
            "ready" to ("Listo para entrega" to "Listo para recoger"),
            "delivered" to ("Entregado" to "Entregado"),
            "rejected" to ("Rechazado" to "Rechazado por el taller"),
        )
        /** What each state offers next; delivered and rejected offer nothing. */
        val ACTIONS = mapOf(
            "requested" to listOf(
                OrderAction("accept", "Aceptar pedido", "El taller confirma al cliente que atenderá el pedido.", false, "accepted"),
                OrderAction("reject", "Rechazar pedido", "Explica al cliente por qué el taller no lo atiende.", true, "rejected"),
            ),
            "accepted" to listOf(OrderAction("start", "Iniciar trabajo", "El vehículo pasa a En proceso.", false, "in_progress")),
            "in_progress" to listOf(OrderAction("ready", "Marcar como listo", "Resume al cliente el trabajo realizado; puede recoger el vehículo.", true, "ready")),
            "ready" to listOf(OrderAction("deliver", "Registrar entrega", "Cierra el pedido.", false, "delivered")),
        )
    }
}
