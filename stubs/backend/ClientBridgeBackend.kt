/*
 * Part of the backend stand-in (BackendStandIn.kt): the bridge to Motora Clientes, the app in which
 * a workshop's customers follow their services (the app's ClientBridgeModel). GET workshops/clients
 * answers the workshop's services, newest first, each with its customer's invitation (none, or one
 * in force for seven days) and the actions it allows. POST workshops/clients/actions/{name} carries
 * one out on the service data's customer_service_id: "invite" issues a new code for the customer's
 * e-mail (the one before it stops working) and answers it with that e-mail and the service's
 * reference; "revoke" withdraws the code in force. Each is carried out once per request_uuid: a
 * repeated one answers what its first call answered, marked replayed.
 */
package stubs.backend

import java.time.Duration
import java.time.Instant
import java.util.UUID

/** A code that links a customer's Motora Clientes account to one service, until it expires. */
class Invitation(val code: String, val email: String, val expiresAt: Instant)

class ClientBridgeBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    /** By the id of the service each one invites to. */
    val invitations = mutableMapOf<Long, Invitation>()
    /** What each action answered, by company id, action and request_uuid. */
    private val answered = mutableMapOf<String, Map<String, Any?>>()

    init {
        backend.route("GET", "workshops/clients") { call -> clients(backend.auth.session(call).account.companyId) }
        backend.route("POST", "workshops/clients/actions/{name}") { call -> act(call) }
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    private fun inForce(service: WorkshopService): Invitation? = invitations[service.id]?.takeIf { it.expiresAt.isAfter(now()) }

    private fun clients(companyId: Long): Map<String, Any?> {
        // Read without creating the workshop, which its first dashboard seeds.
        val services = records.workshops[companyId]?.services.orEmpty().sortedByDescending { it.id }
        return mapOf(
            "services" to services.map { service ->
                val invitation = inForce(service)
                mapOf(
                    "id" to service.id,
                    "reference" to service.reference,
                    "customer_name" to service.customerName,
                    "customer_email" to service.customerEmail,
                    "vehicle" to service.vehicle,
                    "invited" to (invitation != null),
                    "status_label" to when {
                        invitation != null -> "Invitación vigente hasta ${WorkshopBackend.display(invitation.expiresAt)}"
                        service.customerEmail.isBlank() -> "Sin correo del cliente: agrégalo en la ficha para invitarlo."
                        else -> "Sin invitación"
                    },
                    "actions" to listOfNotNull(
                        mapOf("name" to "invite", "label" to if (invitation == null) "Invitar" else "Renovar invitación").takeIf { service.customerEmail.isNotBlank() },
                        mapOf("name" to "revoke", "label" to "Retirar invitación").takeIf { invitation != null },
                    ),
                )
            },
        )
    }

    private fun act(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val name = call.params.getValue("name")
        val uuid = call.text("request_uuid")
        if (uuid.isEmpty()) throw Failure(422, "validation_error", "Falta request_uuid.")
        val key = "$companyId $name $uuid"
        answered[key]?.let { return it + ("replayed" to true) }
        val service = records.findService(companyId, call.text("customer_service_id").toLongOrNull() ?: 0L)
        val answer = when (name) {
            "invite" -> {
                if (service.customerEmail.isBlank()) throw Failure(422, "customer_email_required", "El servicio no tiene correo del cliente. Agrégalo en la ficha para invitarlo.")
                val invitation = Invitation("MC-" + UUID.randomUUID().toString().replace("-", "").take(8).uppercase(), service.customerEmail, now().plus(Duration.ofDays(7)))
                invitations[service.id] = invitation
                mapOf("email" to invitation.email, "token" to invitation.code, "reference" to service.reference, "expires_at" to WorkshopBackend.stamp(invitation.expiresAt))
            }
            "revoke" -> {
                inForce(service) ?: throw Failure(409, "no_invitation", "El servicio no tiene una invitación vigente.")
                invitations.remove(service.id)
                mapOf("reference" to service.reference, "revoked" to true)
            }
            else -> throw Failure(404, "unknown_action", "Acción desconocida: $name.")
        }
        answered[key] = answer
        return answer + ("replayed" to false)
    }
}
