/*
 * Part of the backend stand-in (BackendStandIn.kt): the workshop's invoices, over WorkshopBackend's
 * services, QuotationBackend's saved quotations and CustomersBackend's contacts. GET
 * workshops/billing lists them a page at a time, newest first, all of the workshop's or one service's (service_id, state, search, from, to,
 * issuer_company_id, offset). GET workshops/customer-services/{id}/billing-source answers what the
 * service can be invoiced from: its saved quotation, which must be accepted, and its customer's
 * contact. POST .../{id}/invoice creates a draft from it for the receiver chosen, once per
 * X-Request-ID. GET workshops/billing/{id} reads one; POST workshops/billing/{id}/{action}
 * validates, pays or cancels it against its revision, once per X-Request-ID; GET .../pdf answers it
 * as a PDF made with PDFBox. Rejections are 400 or 409, which the app takes as final. The stamping
 * provider's side is a plain stand-in: with demo on, POST .../{id}/demo-authorize confirms the order
 * and the demo_* actions move a test CFDI along, with no provider behind them.
 */
package stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

class InvoicePayment(val date: String, val amount: BigDecimal, val method: Map<String, Any>, val reference: String)

class Invoice(
    val id: Long,
    val companyId: Long,
    val serviceId: Long,
    val quoteId: Long,
    val quoteVersion: Int,
    val quoteName: String,
    /** The receiver's form as CustomerForm reads it, its use as chosen for this invoice. */
    val receiver: Map<String, String>,
    /** As BillingLine reads them. */
    val lines: List<Map<String, Any?>>,
    val subtotal: BigDecimal,
    val tax: BigDecimal,
    val total: BigDecimal,
) {
    /** The folio, given at validation; blank while a draft. */
    var number = ""
    /** "draft", "open", "in_payment", "paid" or "cancel". */
    var state = "draft"
    /** The day it was validated, blank while a draft. */
    var date = ""
    var version = 1
    var cancellationReason = ""
    /** The demo CFDI: "", "prepared" or "stamped", with the provider's last word on it. */
    var demoState = ""
    var demoMessage = ""
    var uuid = ""
    val payments = mutableListOf<InvoicePayment>()
    /** action, when, detail. */
    val events = mutableListOf<Triple<String, String, String>>()
    /** Goes up with every change, so an action taken on an older copy can be told apart. */
    val revision: String get() = "f$id-r$version"
    val balance: BigDecimal get() = payments.fold(total) { left, payment -> left - payment.amount }
    val customer: String get() = receiver["legal_name"].orEmpty().ifBlank { receiver["name"].orEmpty() }
}

class BillingBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    val invoices = mutableListOf<Invoice>()
    /** The demo stamping environment; while off, invoices are internal documents only. */
    var demo = false
    /** Services whose order the demo authorization confirmed. */
    val authorized = mutableSetOf<Long>()
    /** Creations and actions already applied, by route path and X-Request-ID, with their invoice. */
    private val applied = mutableMapOf<String, Long>()
    /** The last folio of each workshop. */
    private val folios = mutableMapOf<Long, Int>()
    private var nextId = 1L

    init {
        backend.route("GET", "workshops/billing") { call -> list(call) }
        backend.route("GET", "workshops/billing/{id}") { call -> invoiceJson(account(call), invoice(call)) }
        backend.route("GET", "workshops/billing/{id}/pdf") { call ->
            val invoice = invoice(call)
            RawBody(pdf(account(call), invoice), "application/pdf", mapOf("Content-Disposition" to "attachment; filename=\"factura-${invoice.id}.pdf\""))
        }
        backend.route("POST", "workshops/billing/{id}/{action}") { call -> act(call) }
        backend.route("GET", "$SERVICE/billing-source") { call -> sourceJson(service(call)) }
        backend.route("POST", "$SERVICE/invoice") { call -> create(call) }
        backend.route("POST", "$SERVICE/demo-authorize") { call ->
            val service = service(call)
            if (!demo || records.quotations.quotationJson(service) == null || call.body.get("consent")?.asBoolean != true) {
                throw Failure(409, "demo_unavailable", "El pedido de prueba no se puede autorizar. Revisa el presupuesto guardado.")
            }
            authorized += service.id
            sourceJson(service)
        }
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    private fun account(call: Call): Account = backend.auth.session(call).account

    /** The signed-in workshop's service named by the path. */
    private fun service(call: Call): WorkshopService =
        records.findService(account(call).companyId, call.params["id"]?.toLongOrNull() ?: throw Failure(404, "service_not_found", "No encontramos el servicio."))

    private fun invoice(call: Call): Invoice {
        val companyId = account(call).companyId
        return invoices.firstOrNull { it.companyId == companyId && it.id.toString() == call.params["id"] }
            ?: throw Failure(404, "not_found", "No encontramos la factura.")
    }

    /** The invoice an earlier call with this path and X-Request-ID made or changed, if any. */
    private fun replayed(call: Call): Invoice? =
        applied["${call.path} ${call.header("X-Request-ID").orEmpty()}"]?.let { id -> invoices.first { it.id == id } }

    private fun record(call: Call, invoice: Invoice) {
        call.header("X-Request-ID")?.takeIf { it.isNotBlank() }?.let { applied["${call.path} $it"] = invoice.id }
    }

    private fun list(call: Call): Map<String, Any?> {
        val account = account(call)
        val query = call.query
        val words = query["search"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val found = invoices.filter { it.companyId == account.companyId }
            .filter { invoice -> query["service_id"]?.toLongOrNull()?.let { it == invoice.serviceId } ?: true }
            .filter { query["state"].orEmpty().let { state -> state.isBlank() || state == "all" || it.state == state } }
            .filter { query["issuer_company_id"].isNullOrBlank() || query["issuer_company_id"] == account.companyId.toString() }
            // A draft has no date yet, so a date bound leaves it out.
            .filter { query["from"].isNullOrBlank() || (it.date.isNotBlank() && it.date >= query.getValue("from")) }
            .filter { query["to"].isNullOrBlank() || (it.date.isNotBlank() && it.date <= query.getValue("to")) }
            .filter { invoice ->
                val text = listOf(invoice.number, invoice.customer, invoice.receiver["rfc"], records.findService(invoice.companyId, invoice.serviceId).reference)
                    .joinToString(" ").lowercase()
                words.all { it in text }
            }
            .sortedByDescending { it.id }
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return mapOf(
            "items" to found.drop(offset).take(PAGE).map { invoiceJson(account, it) },
            "total" to found.size,
            "has_more" to (found.size > offset + PAGE),
            "next_offset" to offset + PAGE,
            "notice" to "",
            "issuers" to listOf(mapOf("company_id" to account.companyId, "rfc" to account.businessVat, "name" to account.companyName, "current" to true)),
        )
    }

    /** Why the service cannot be invoiced now, or null when it can. */
    private fun blocker(service: WorkshopService): String? {
        val quote = records.quotations.quotationJson(service)
        val active = invoices.firstOrNull { it.serviceId == service.id && it.state != "cancel" }
        return when {
            quote == null -> "Guarda el presupuesto del servicio antes de facturar."
            quote["state"] != "accepted" && service.id !in authorized -> "El cliente debe aceptar el presupuesto antes de facturar."
            active != null -> "El servicio ya tiene la factura ${active.number.ifBlank { "en borrador" }}."
            else -> null
        }
    }

    /** The contact the service's customer is, as the customers' routes made it. */
    private fun contactOf(service: WorkshopService): Contact? =
        records.customers.contactsOf(service.companyId).firstOrNull { it.id == records.customers.serviceContacts[service.id] }

    /** As BillingSource reads it. */
    private fun sourceJson(service: WorkshopService): Map<String, Any?> {
        val quote = records.quotations.quotationJson(service)
        val blocker = blocker(service)
        return mapOf(
            "service_id" to service.id,
            "reference" to service.reference,
            "customer" to service.customerName,
            "quote_id" to (quote?.get("id") ?: 0L),
            "version" to (quote?.get("version") ?: 0),
            "total" to (quote?.get("amount_total") ?: 0.0),
            "currency" to CURRENCY,
            "notice" to quote?.let { "Presupuesto ${it["sale_order_name"]} v${it["version"]} · ${it["state_label"]}" }.orEmpty(),
            "can_create" to (blocker == null),
            "create_blocker" to blocker.orEmpty(),
            "customer_contacts_enabled" to true,
            "customer_contact" to contactOf(service)?.let { mapOf("id" to it.id, "revision" to it.revision, "data" to it.data) },
            "demo_enabled" to demo,
            "order_state" to if (quote?.get("state") == "accepted" || service.id in authorized) "sale" else "draft",
            "order_name" to (quote?.get("sale_order_name") ?: ""),
        )
    }

    /**
     * A draft from the service's accepted quotation, for the receiver sent (BillingScreen's
     * CustomerSelection) or else the service's own contact, with receiver_use as its CFDI use.
     */
    private fun create(call: Call): Map<String, Any?> {
        val account = account(call)
        val service = service(call)
        replayed(call)?.let { return invoiceJson(account, it) }
        val quote = records.quotations.quotationJson(service) ?: throw Failure(409, "quotation_not_found", "Guarda el presupuesto del servicio antes de facturar.")
        if (call.body.get("quote_id")?.asLong != quote["id"] || call.body.get("confirm_budget")?.asBoolean != true) {
            throw Failure(409, "quotation_changed", "El presupuesto cambió. Actualiza y confirma de nuevo.")
        }
        blocker(service)?.let { throw Failure(409, "billing_blocked", it) }
        val picked = call.body.get("receiver")?.takeIf { it.isJsonObject }?.asJsonObject
        val contacts = records.customers.contactsOf(service.companyId)
        val contact = picked?.get("id")?.asLong?.takeIf { it > 0 }
            ?.let { id -> contacts.firstOrNull { it.id == id } ?: throw Failure(400, "validation_error", "No encontramos al receptor elegido.") }
            ?: contactOf(service)
        val revision = picked?.get("revision")?.asString.orEmpty()
        if (contact != null && revision.isNotBlank() && revision != contact.revision) {
            throw Failure(409, "revision_conflict", "La ficha del receptor cambió. Elígelo de nuevo.")
        }
        val data = contact?.data ?: mapOf("name" to service.customerName, "email" to service.customerEmail, "phone" to service.customerPhone)
        val receiver = FIELDS.associateWith { data[it].orEmpty() } + ("use" to call.text("receiver_use").ifBlank { data["use"].orEmpty() })
        @Suppress("UNCHECKED_CAST")
        val lines = (quote["lines"] as List<Map<String, Any?>>).map {
            mapOf("name" to it["name"], "quantity" to it["quantity"], "price" to it["price_unit"], "subtotal" to it["subtotal"])
        }
        val invoice = Invoice(
            nextId++, service.companyId, service.id, quote["id"] as Long, quote["version"] as Int, quote["sale_order_name"] as String,
            receiver, lines, cents(quote["amount_untaxed"]), cents(quote["amount_tax"]), cents(quote["amount_total"]),
        )
        invoices += invoice
        log(invoice, "create", "Borrador para ${invoice.customer} desde el presupuesto ${invoice.quoteName} v${invoice.quoteVersion}.")
        record(call, invoice)
        return invoiceJson(account, invoice)
    }

    /** The actions the invoice's state offers, as allowed_actions lists them. */
    private fun allowed(invoice: Invoice): List<String> = buildList {
        when (invoice.state) {
            "draft" -> addAll(listOf("validate", "cancel"))
            // Once paid in part, only Docar's accounting can undo it.
            "open" -> if (invoice.payments.isEmpty()) addAll(listOf("pay", "cancel")) else add("pay")
        }
        if (demo && invoice.state !in listOf("draft", "cancel")) {
            when (invoice.demoState) {
                "" -> add("demo_prepare")
                "prepared" -> add("demo_send")
                else -> add("demo_status")
            }
        }
    }

    private fun act(call: Call): Map<String, Any?> {
        val account = account(call)
        val invoice = invoice(call)
        val action = call.params.getValue("action")
        replayed(call)?.let { return invoiceJson(account, it) }
        if (call.text("revision") != invoice.revision) {
            throw Failure(409, "revision_conflict", "La factura cambió en otro dispositivo. Actualiza antes de continuar.")
        }
        if (action !in allowed(invoice)) {
            throw Failure(409, "action_not_available", "La factura está ${STATE_LABELS.getValue(invoice.state).lowercase()}; esa acción ya no está disponible. Actualiza para ver su estado.")
        }
        when (action) {
            "validate" -> {
                val folio = (folios[invoice.companyId] ?: 0) + 1
                folios[invoice.companyId] = folio
                invoice.number = "FAC-%05d".format(folio)
                invoice.date = LocalDate.ofInstant(now(), WorkshopBackend.ZONE).toString()
                invoice.state = "open"
                log(invoice, action, "Folio ${invoice.number}; cuenta por cobrar de ${money(invoice.total)}.")
            }
            "pay" -> pay(call, invoice)
            "cancel" -> {
                val reason = call.text("reason")
                if (reason.length < 10) throw Failure(400, "validation_error", "Escribe el motivo de la cancelación, con al menos 10 caracteres.")
                invoice.state = "cancel"
                invoice.cancellationReason = reason
                log(invoice, action, reason)
            }
            "demo_prepare" -> {
                invoice.demoState = "prepared"
                invoice.demoMessage = "CFDI de prueba preparado con el RFC XIA190128J61; aún no se envía al proveedor."
                log(invoice, action, invoice.demoMessage)
            }
            "demo_send" -> {
                invoice.demoState = "stamped"
                invoice.uuid = UUID.nameUUIDFromBytes("docar-demo-${invoice.id}".toByteArray()).toString().uppercase()
                invoice.demoMessage = "Timbrado de prueba confirmado. Sin validez fiscal."
                log(invoice, action, invoice.demoMessage)
            }
            "demo_status" -> invoice.demoMessage = "El CFDI de prueba ${invoice.uuid} sigue vigente."
        }
        invoice.version++
        record(call, invoice)
        return invoiceJson(account, invoice)
    }

    /** A payment of amount (text, at most two decimals, up to the balance) by method on date. */
    private fun pay(call: Call, invoice: Invoice) {
        val amount = call.text("amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 2 }
            ?: throw Failure(400, "validation_error", "Captura un monto mayor que cero, con dos decimales como máximo.")
        if (amount > invoice.balance) throw Failure(400, "validation_error", "El monto rebasa el saldo de ${money(invoice.balance)}.")
        // BillingScreen sends the method's id as method; BillingPaymentSaveButton as journal_id.
        val methodId = (call.body.get("method") ?: call.body.get("journal_id"))?.takeUnless { it.isJsonNull }?.asLong
        val method = METHODS.firstOrNull { it["id"] == methodId } ?: throw Failure(400, "validation_error", "Elige el método de pago.")
        val date = runCatching { LocalDate.parse(call.text("date")) }.getOrNull()?.toString()?.takeIf { it >= invoice.date }
            ?: throw Failure(400, "validation_error", "La fecha del pago no puede ser anterior a la factura.")
        invoice.payments += InvoicePayment(date, amount, method, call.text("reference"))
        // A payment that needs bank reconciliation leaves the covered invoice "in_payment", not paid.
        if (invoice.balance.signum() == 0) invoice.state = if (invoice.payments.any { it.method["bank_pending"] == true }) "in_payment" else "paid"
        log(invoice, "pay", "${money(amount)} · ${method["name"]}; saldo ${money(invoice.balance)}.")
    }

    private fun log(invoice: Invoice, action: String, detail: String) {
        invoice.events += Triple(action, WorkshopBackend.display(now()), detail)
    }

    /** As BillingInvoice reads it. */
    private fun invoiceJson(account: Account, invoice: Invoice): Map<String, Any?> {
        val service = records.findService(invoice.companyId, invoice.serviceId)
        return mapOf(
            "id" to invoice.id,
            "invoice_id" to invoice.id,
            "number" to invoice.number.ifBlank { "Borrador" },
            "state" to invoice.state,
            "state_label" to STATE_LABELS[invoice.state],
            "issuer_rfc" to account.businessVat,
            "issuer_company_id" to account.companyId,
            "issuer" to account.companyName,
            "revision" to invoice.revision,
            "date" to invoice.date,
            "customer" to invoice.customer,
            "service_id" to service.id,
            "service_reference" to service.reference,
            "quote_id" to invoice.quoteId,
            "quote_version" to invoice.quoteVersion,
            "source_order" to invoice.quoteName,
            "sale_order" to invoice.quoteName,
            "currency" to CURRENCY,
            "subtotal" to invoice.subtotal.toDouble(),
            "tax" to invoice.tax.toDouble(),
            "total" to invoice.total.toDouble(),
            "balance" to invoice.balance.toDouble(),
            "has_partial_payments" to (invoice.payments.isNotEmpty() && invoice.balance.signum() > 0),
            "fiscal_state" to if (invoice.uuid.isBlank()) "factura_no_generada" else "factura_correcta",
            "uuid" to invoice.uuid,
            "fiscal_blockers" to listOfNotNull(
                "Falta el RFC del receptor.".takeIf { invoice.receiver["rfc"].isNullOrBlank() },
                "Falta el régimen fiscal del receptor.".takeIf { invoice.receiver["regime"].isNullOrBlank() },
                "Falta el uso CFDI.".takeIf { invoice.receiver["use"].isNullOrBlank() },
                "El timbrado móvil todavía no está habilitado.".takeIf { !demo },
            ),
            "allowed_actions" to allowed(invoice),
            "lines" to invoice.lines,
            "payments" to invoice.payments.mapIndexed { index, payment ->
                val pending = payment.method["bank_pending"] == true
                mapOf(
                    "id" to index + 1L, "date" to payment.date, "amount" to payment.amount.toDouble(), "method" to payment.method["name"],
                    "reference" to payment.reference, "state" to if (pending) "in_payment" else "paid", "bank_pending" to pending,
                )
            },
            "payment_methods" to METHODS,
            "events" to invoice.events.map { (action, date, detail) -> mapOf("action" to action, "date" to date, "detail" to detail) },
            "cancellation_reason" to invoice.cancellationReason,
            "receiver" to invoice.receiver,
            "demo_enabled" to demo,
            "demo_state" to invoice.demoState,
            "demo_message" to invoice.demoMessage,
        )
    }

    /** The invoice on Letter pages: issuer, receiver and service, one row a line, the totals and the payments. */
    private fun pdf(account: Account, invoice: Invoice): ByteArray {
        val service = records.findService(invoice.companyId, invoice.serviceId)
        val regular = TextPdf.regular
        val bold = TextPdf.bold
        val text = buildList {
            add(bold to "Factura ${invoice.number.ifBlank { "Borrador" }} · ${STATE_LABELS[invoice.state]}")
            add(regular to "${account.companyName} · RFC ${account.businessVat}")
            add(regular to "Fecha: ${invoice.date.ifBlank { "sin validar" }}")
            add(regular to "Servicio ${service.reference}: ${service.title} · presupuesto ${invoice.quoteName} v${invoice.quoteVersion}")
            add(regular to "Receptor: ${invoice.customer} · RFC ${invoice.receiver["rfc"].orEmpty().ifBlank { "sin RFC" }} · uso CFDI ${invoice.receiver["use"].orEmpty().ifBlank { "sin definir" }}")
            add(regular to "")
            invoice.lines.forEach {
                add(regular to "${BigDecimal.valueOf(it["quantity"] as Double).stripTrailingZeros().toPlainString()} × ${it["name"]}: ${money(it["price"])} c/u = ${money(it["subtotal"])}")
            }
            add(regular to "")
            add(regular to "Subtotal: ${money(invoice.subtotal)}")
            add(regular to "IVA: ${money(invoice.tax)}")
            add(bold to "Total: ${money(invoice.total)}")
            invoice.payments.forEach { add(regular to "Pago del ${it.date}: ${money(it.amount)} · ${it.method["name"]} ${it.reference}".trim()) }
            add(bold to "Saldo: ${money(invoice.balance)}")
            if (invoice.state == "cancel") add(regular to "Cancelada: ${invoice.cancellationReason}")
            add(regular to "")
            add(regular to if (demo) "Factura de prueba · sin validez fiscal" else "Factura administrativa interna · sin validez como CFDI")
        }
        return TextPdf.document(text)
    }

    private fun cents(value: Any?): BigDecimal = BigDecimal.valueOf((value as Number).toDouble()).setScale(2, RoundingMode.HALF_UP)

    private fun money(amount: Any?): String = "$CURRENCY ${"%,.2f".format(Locale.US, (amount as Number).toDouble())}"

    companion object {
        private const val SERVICE = "workshops/customer-services/{id}"
        private const val PAGE = 20
        private const val CURRENCY = "MXN"
        private val STATE_LABELS = mapOf("draft" to "Borrador", "open" to "Abierta", "in_payment" to "En proceso de pago", "paid" to "Pagada", "cancel" to "Cancelada")
        /** As BillingMethod reads them; a card payment waits for bank reconciliation. */
        private val METHODS = listOf(
            mapOf("id" to 1L, "name" to "Efectivo", "code" to "cash", "bank_pending" to false, "default_method" to true),
            mapOf("id" to 2L, "name" to "Transferencia", "code" to "transfer", "bank_pending" to false, "default_method" to false),
            mapOf("id" to 3L, "name" to "Tarjeta", "code" to "card", "bank_pending" to true, "default_method" to false),
        )
        private val FIELDS = listOf("name", "email", "phone", "rfc", "legal_name", "zip", "regime", "use", "invoice_email")
    }
}
