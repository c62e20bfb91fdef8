/*
 * Part of the backend stand-in (BackendStandIn.kt): each workshop's customer contacts, only those
 * saved as one (a service's customer is a contact once saved on the service). GET
 * workshops/customers searches them a page at a time;
 * workshops/customers/{id} reads or saves one against its revision; the customer-services/{id}/customer
 * routes read and save the service's customer (a blank revision makes a new contact);
 * customers/tax-documents takes a customer's tax-document PDF (at most 5 MB, answered with its
 * SHA-256 and a token that a save attaches, idempotent on X-Request-ID) and
 * customers/{id}/tax-document gives it back.
 */
package stubs.backend

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

class Contact(val id: Long, val companyId: Long, var data: Map<String, String>) {
    var version = 1
    var taxDocument: Upload? = null
    val revision: String get() = "c$id-r$version"
}

class Upload(val token: String, val filename: String, val content: ByteArray, val sha256: String, val at: Instant)

class CustomersBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    val contacts = mutableListOf<Contact>()
    /** The contact each service's customer is, by service id. */
    val serviceContacts = mutableMapOf<Long, Long>()
    private val uploads = mutableMapOf<String, Upload>()
    private val uploadsByRequest = mutableMapOf<String, Upload>()
    private var nextId = 1L

    init {
        backend.route("GET", "workshops/customers") { call ->
            val companyId = companyId(call)
            val words = call.query["search"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            val found = contactsOf(companyId).filter { contact ->
                val text = contact.data.values.joinToString(" ").lowercase()
                words.all { it in text }
            }.sortedBy { it.data["name"]?.lowercase() }
            val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            mapOf(
                "items" to found.drop(offset).take(PAGE).map(::contactJson),
                "has_more" to (found.size > offset + PAGE),
                "next_offset" to offset + PAGE,
                "catalogs" to catalogs(),
                "company_configured" to true,
                "tax_documents_enabled" to true,
            )
        }
        // Before workshops/customers/{id}, which its path would match too.
        backend.route("POST", "workshops/customers/tax-documents") { call ->
            companyId(call)
            val requestId = call.header("X-Request-ID").orEmpty()
            val upload = uploadsByRequest[requestId] ?: run {
                val content = runCatching { Base64.getDecoder().decode(call.text("content_b64")) }.getOrNull()
                    ?: throw Failure(400, "validation_error", "El archivo no llegó completo.")
                if (content.size !in 1..MAX_BYTES) throw Failure(400, "file_too_large", "La cédula admite hasta 5 MB.")
                if (!content.copyOfRange(0, minOf(5, content.size)).contentEquals("%PDF-".toByteArray())) {
                    throw Failure(400, "invalid_file", "Selecciona la cédula en formato PDF.")
                }
                val sha256 = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
                val token = MessageDigest.getInstance("SHA-256").digest("$requestId:$sha256".toByteArray()).joinToString("") { "%02x".format(it) }
                Upload(token, call.text("filename").ifBlank { "cedula-fiscal.pdf" }, content, sha256, Instant.ofEpochMilli(backend.auth.now()))
                    .also { uploads[token] = it; uploadsByRequest[requestId] = it }
            }
            mapOf(
                "upload_token" to upload.token,
                "filename" to upload.filename,
                "file_size" to upload.content.size,
                "sha256" to upload.sha256,
                "expires_at" to WorkshopBackend.stamp(upload.at.plusSeconds(24 * 3600)),
            )
        }
        backend.route("GET", "workshops/customers/{id}") { call -> contactJson(contact(call, call.params["id"])) }
        backend.route("POST", "workshops/customers/{id}") { call ->
            val contact = contact(call, call.params["id"])
            if (call.text("revision") != contact.revision) conflict()
            save(contact, form(call))
            contactJson(contact)
        }
        backend.route("GET", "workshops/customer-services/{id}/customer") { call ->
            val service = service(call)
            val contact = contactsOf(service.companyId).firstOrNull { it.id == serviceContacts[service.id] }
            mapOf(
                "contact" to contact?.let(::contactJson),
                "draft" to mapOf("name" to service.customerName, "email" to service.customerEmail, "phone" to service.customerPhone),
                "catalogs" to catalogs(),
                "tax_documents_enabled" to true,
            )
        }
        backend.route("POST", "workshops/customer-services/{id}/customer") { call ->
            val service = service(call)
            val data = form(call)
            val revision = call.text("revision")
            val contact = if (revision.isBlank()) {
                Contact(nextId++, service.companyId, emptyMap()).also { contacts += it }
            } else {
                contactsOf(service.companyId).firstOrNull { revision.startsWith("c${it.id}-") } ?: conflict()
            }
            if (revision.isNotBlank() && revision != contact.revision) conflict()
            save(contact, data)
            serviceContacts[service.id] = contact.id
            service.customerName = data.getValue("name")
            service.customerEmail = data.getValue("email")
            service.customerPhone = data.getValue("phone")
            contactJson(contact)
        }
        backend.route("GET", "workshops/customers/{id}/tax-document") { call ->
            val document = contact(call, call.params["id"]).taxDocument ?: throw Failure(404, "not_found", "El cliente no tiene cédula.")
            RawBody(document.content, "application/pdf")
        }
    }

    private fun companyId(call: Call) = backend.auth.session(call).account.companyId

    private fun service(call: Call): WorkshopService =
        records.findService(companyId(call), call.params["id"]?.toLongOrNull() ?: throw Failure(404, "not_found", "No encontramos el servicio."))

    /** The workshop's contacts: only what was saved as one. */
    fun contactsOf(companyId: Long): List<Contact> = contacts.filter { it.companyId == companyId }

    private fun contact(call: Call, id: String?): Contact =
        contactsOf(companyId(call)).firstOrNull { it.id.toString() == id } ?: throw Failure(404, "not_found", "No encontramos al cliente.")

    private fun conflict(): Nothing = throw Failure(409, "revision_conflict", "La ficha cambió en otro dispositivo. Actualiza la ficha antes de volver a guardar.")

    private fun form(values: Map<String, String>) = FIELDS.associateWith { values[it].orEmpty().trim() }

    /** The form sent, checked as the app checks it, the tax document's token attaching a stored upload. */
    private fun form(call: Call): Map<String, String> {
        val data = call.body.getAsJsonObject("data") ?: throw Failure(400, "validation_error", "Falta la ficha del cliente.")
        val form = form(FIELDS.associateWith { data.get(it)?.takeUnless { value -> value.isJsonNull }?.asString.orEmpty() }) +
            ("tax_document_token" to data.get("tax_document_token")?.takeUnless { it.isJsonNull }?.asString.orEmpty())
        if (form.getValue("name").isBlank()) throw Failure(400, "validation_error", "Escribe el nombre del cliente.")
        if (form.getValue("rfc").isNotBlank() && !form.getValue("rfc").matches(Regex("^[A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3}$"))) {
            throw Failure(400, "validation_error", "Revisa el formato del RFC.")
        }
        if (form.getValue("tax_document_token").isNotBlank() && form.getValue("tax_document_token") !in uploads) {
            throw Failure(400, "validation_error", "La cédula cargada caducó. Cárgala de nuevo.")
        }
        return form
    }

    private fun save(contact: Contact, form: Map<String, String>) {
        uploads.remove(form["tax_document_token"].orEmpty())?.let { contact.taxDocument = it }
        val data = form - "tax_document_token"
        if (data != contact.data) contact.version++
        contact.data = data
    }

    private fun contactJson(contact: Contact): Map<String, Any?> {
        val data = contact.data
        val complete = listOf("rfc", "legal_name", "regime", "use").all { data[it].orEmpty().isNotBlank() } && data["zip"].orEmpty().length == 5
        return mapOf(
            "id" to contact.id,
            "revision" to contact.revision,
            "data" to data,
            "fiscal_complete" to complete,
            "fiscal_status" to if (complete) "Datos fiscales completos" else "Datos fiscales pendientes",
            "service_count" to serviceContacts.values.count { it == contact.id },
            "vehicle_count" to serviceContacts.filterValues { it == contact.id }.keys
                .mapNotNull { id -> records.workshopOf(contact.companyId).services.firstOrNull { it.id == id } }
                .map { "${it.brand} ${it.model} ${it.plate}" }.distinct().size,
            "tax_document" to contact.taxDocument?.let {
                mapOf("filename" to it.filename, "file_size" to it.content.size, "sha256" to it.sha256, "uploaded_at" to WorkshopBackend.stamp(it.at))
            },
        )
    }

    private fun catalogs() = mapOf(
        "regimes" to records.fiscalRegimes.map { (code, name) -> mapOf("code" to code, "name" to name) },
        "uses" to records.cfdiUses.map { (code, name) -> mapOf("code" to code, "name" to name) },
    )

    companion object {
        private const val PAGE = 20
        private const val MAX_BYTES = 5 * 1024 * 1024
        private val FIELDS = listOf("name", "email", "phone", "rfc", "legal_name", "zip", "regime", "use", "invoice_email")
    }
}
