/*
 * Part of the backend stand-in (BackendStandIn.kt): the quotation of each of the workshop's services,
 * over WorkshopBackend's records. POST workshops/customer-services/{id}/quotation/preview answers the
 * totals of the lines sent (each line's quantity times its price to the cent, VAT at the workshop's
 * rate when enabled, in MXN) and stores nothing; POST .../quotation saves them as the service's
 * quotation, a new version each time they change, "Por enviar" until it is sent; POST .../email
 * mails it to the customer (to the outbox of AuthBackend.kt) and marks it sent with the budget
 * pending approval; POST .../send answers it as saved, for sharing; GET .../pdf answers it as a PDF
 * made with PDFBox, named in Content-Disposition as the app checks the name; POST .../accept records
 * the workshop's note of the customer's acceptance and approves the budget. The service's JSON
 * carries its quotation (quotationJson).
 */
package stubs.backend

import com.google.gson.JsonObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

data class QuotationLine(val name: String, val quantity: Double, val priceUnit: Double)

class Quotation(val id: Long) {
    var version = 0
    var lines = listOf<QuotationLine>()
    var conditions = ""
    var vatEnabled = false
    /** The workshop's VAT rate when this version was saved; a later change of the rate leaves it. */
    var vatRate = 16.0
    lateinit var savedAt: Instant
    /** "draft", "sent" or "accepted". */
    var state = "draft"
    var sentAt: Instant? = null
    var acceptedAt: Instant? = null
    var acceptanceNote = ""
    /** Archived from the history (ReportsBackend.kt): out of its default list, still the service's quotation. */
    var archived = false
    val name: String get() = "PRE-%05d".format(id)
}

class QuotationBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    /** By the id of the service each one quotes. */
    val quotations = mutableMapOf<Long, Quotation>()
    private var nextId = 1L

    init {
        backend.route("POST", "$PATH/preview") { call ->
            val service = service(call)
            val lines = lines(call.body)
            val vat = vat(call.body)
            val rate = records.profiles.settingsOf(service.companyId).vatRate
            val (untaxed, tax, total) = totals(lines, vat, rate)
            mapOf(
                "vat_enabled" to vat,
                "vat_rate" to rate,
                "currency" to CURRENCY,
                "amount_untaxed" to untaxed.toDouble(),
                "amount_tax" to tax.toDouble(),
                "amount_total" to total.toDouble(),
                "preview_signature" to UUID.nameUUIDFromBytes("$lines $vat $rate".toByteArray()).toString(),
            )
        }
        backend.route("POST", PATH) { call ->
            val service = service(call)
            val lines = lines(call.body)
            val vat = vat(call.body)
            val conditions = call.text("conditions")
            val rate = records.profiles.settingsOf(service.companyId).vatRate
            val quote = quotations.getOrPut(service.id) { Quotation(nextId++) }
            if (quote.acceptedAt != null) throw Failure(409, "quotation_accepted", "El presupuesto ya fue aceptado; ya no se puede cambiar.")
            // A save that changes nothing keeps the version it has.
            if (quote.version == 0 || lines != quote.lines || vat != quote.vatEnabled || rate != quote.vatRate || conditions != quote.conditions) {
                quote.version++
                quote.lines = lines
                quote.vatEnabled = vat
                quote.vatRate = rate
                quote.conditions = conditions
                quote.savedAt = now()
                quote.state = "draft"
                quote.sentAt = null
            }
            result(service)
        }
        backend.route("POST", "$PATH/email") { call ->
            val service = service(call)
            val quote = saved(service)
            if (service.customerEmail.isBlank()) {
                throw Failure(422, "customer_email_required", "El servicio no tiene correo del cliente. Agrégalo en la ficha para enviar el presupuesto.")
            }
            if (quote.acceptedAt == null) {
                records.setBudgetStatus(service.companyId, service.id, "pending")
                quote.state = "sent"
            }
            quote.sentAt = now()
            val filename = filename(service, quote)
            backend.auth.outbox += Mail(service.customerEmail, "quotation", filename)
            val file = File(System.getProperty("docar.outbox", "target/stand-in-outbox.txt"))
            file.parentFile?.mkdirs()
            file.appendText("Para: ${service.customerEmail} · presupuesto ${quote.name} v${quote.version} · adjunto $filename\n")
            result(service)
        }
        backend.route("POST", "$PATH/send") { call ->
            val service = service(call)
            saved(service)
            result(service)
        }
        backend.route("GET", "$PATH/pdf") { call ->
            val service = service(call)
            val quote = saved(service)
            RawBody(
                pdf(backend.auth.session(call).account, service, quote),
                "application/pdf",
                mapOf(
                    "Content-Disposition" to "attachment; filename=\"${filename(service, quote)}\"",
                    "X-Docar-Quote-Id" to quote.id.toString(),
                    "X-Docar-Quote-Version" to quote.version.toString(),
                ),
            )
        }
        backend.route("POST", "$PATH/accept") { call ->
            val service = service(call)
            val quote = saved(service)
            if (quote.acceptedAt != null) throw Failure(409, "quotation_accepted", "El presupuesto ya estaba aceptado.")
            records.setBudgetStatus(service.companyId, service.id, "approved")
            quote.state = "accepted"
            quote.acceptedAt = now()
            quote.acceptanceNote = call.text("note")
            result(service)
        }
    }

    /** The service's quotation as WorkshopQuotationData, or null before its first save. */
    fun quotationJson(service: WorkshopService): Map<String, Any?>? {
        val quote = quotations[service.id] ?: return null
        val (untaxed, tax, total) = totals(quote.lines, quote.vatEnabled, quote.vatRate)
        return mapOf(
            "id" to quote.id,
            "version" to quote.version,
            "state" to quote.state,
            "state_label" to STATE_LABELS[quote.state],
            "sale_order_id" to quote.id,
            "sale_order_name" to quote.name,
            "currency" to CURRENCY,
            "amount_untaxed" to untaxed.toDouble(),
            "amount_tax" to tax.toDouble(),
            "amount_total" to total.toDouble(),
            // The stand-in has no page where the customer answers a quotation.
            "share_url" to "",
            "can_edit" to (quote.acceptedAt == null),
            "sent_at" to quote.sentAt?.let { WorkshopBackend.stamp(it) }.orEmpty(),
            "accepted_at" to quote.acceptedAt?.let { WorkshopBackend.stamp(it) }.orEmpty(),
            "acceptance_source" to if (quote.acceptedAt != null) "workshop" else "",
            "acceptance_note" to quote.acceptanceNote,
            "lines" to quote.lines.mapIndexed { index, line ->
                mapOf(
                    "id" to index + 1L, "name" to line.name, "quantity" to line.quantity, "uom" to "Unidad",
                    "price_unit" to line.priceUnit, "subtotal" to subtotal(line).toDouble(),
                )
            },
            "conditions" to quote.conditions,
            "vat_managed" to true,
            "vat_enabled" to quote.vatEnabled,
            "vat_rate" to quote.vatRate,
            "pdf_filename" to filename(service, quote),
            "archived" to quote.archived,
            "archive_supported" to true,
        )
    }

    /**
     * A quotation copied from history (HistoryQuotationCopy: its lines and VAT), checked as a save is
     * before the service it comes with is registered; the answer stores it as that service's first
     * version, "Por enviar".
     */
    fun copy(json: JsonObject): (WorkshopService) -> Unit {
        val lines = lines(json)
        val vat = vat(json)
        return { service -> quotations[service.id] = Quotation(nextId++).also { it.version = 1; it.lines = lines; it.vatEnabled = vat; it.vatRate = records.profiles.settingsOf(service.companyId).vatRate; it.savedAt = now() } }
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    /** The signed-in workshop's service named by the path. */
    private fun service(call: Call): WorkshopService {
        val companyId = backend.auth.session(call).account.companyId
        val serviceId = call.params["serviceId"]?.toLongOrNull() ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")
        return records.findService(companyId, serviceId)
    }

    private fun saved(service: WorkshopService): Quotation =
        quotations[service.id] ?: throw Failure(404, "quotation_not_found", "Primero guarda el presupuesto.")

    /** Answered as WorkshopQuotationResult. */
    private fun result(service: WorkshopService): Map<String, Any?> =
        mapOf("service" to records.serviceJson(service), "quotation" to quotationJson(service), "replayed" to false)

    /** The lines sent, each with a name, a quantity above zero and a price of zero or more. */
    private fun lines(body: JsonObject): List<QuotationLine> {
        val array = body.get("lines")?.takeIf { it.isJsonArray }?.asJsonArray
        if (array == null || array.isEmpty) throw Failure(422, "validation_error", "Agrega al menos un concepto al presupuesto.")
        return array.mapIndexed { index, element ->
            val line = element.takeIf { it.isJsonObject }?.asJsonObject ?: throw Failure(422, "validation_error", "El concepto ${index + 1} no es válido.")
            fun number(key: String) = line.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
            val name = line.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "validation_error", "Describe el concepto ${index + 1}.")
            val quantity = number("quantity")?.takeIf { it > 0 }
                ?: throw Failure(422, "validation_error", "La cantidad del concepto ${index + 1} debe ser mayor que cero.")
            val price = number("price_unit")?.takeIf { it >= 0 }
                ?: throw Failure(422, "validation_error", "Captura el precio del concepto ${index + 1}.")
            QuotationLine(name, quantity, price)
        }
    }

    /** VAT as sent; off when not sent, as the workshop's setting starts (WorkshopBackend's quotation_vat). */
    private fun vat(body: JsonObject): Boolean = body.get("vat_enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    private fun subtotal(line: QuotationLine): BigDecimal =
        BigDecimal.valueOf(line.quantity).multiply(BigDecimal.valueOf(line.priceUnit)).setScale(2, RoundingMode.HALF_UP)

    /** The sum of the lines' subtotals, the VAT on it at rate (or zero), and their total, each to the cent. */
    private fun totals(lines: List<QuotationLine>, vat: Boolean, rate: Double): Triple<BigDecimal, BigDecimal, BigDecimal> {
        val untaxed = lines.fold(BigDecimal.ZERO.setScale(2)) { sum, line -> sum + subtotal(line) }
        val tax = if (vat) untaxed.multiply(BigDecimal.valueOf(rate)).movePointLeft(2).setScale(2, RoundingMode.HALF_UP) else BigDecimal.ZERO.setScale(2)
        return Triple(untaxed, tax, untaxed + tax)
    }

    /**
     * As QuotationFileNames.kt accepts it: reference_Presupuesto_customer_date_vN.pdf, the customer
     * in letters, digits and hyphens, the date the version was saved.
     */
    private fun filename(service: WorkshopService, quote: Quotation): String {
        val customer = Normalizer.normalize(service.customerName, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^A-Za-z0-9]+"), "-")
            .trim('-')
            .take(60)
            .trimEnd('-')
            .ifBlank { "Cliente" }
        return "${service.reference}_Presupuesto_${customer}_${LocalDate.ofInstant(quote.savedAt, WorkshopBackend.ZONE)}_v${quote.version}.pdf"
    }

    /** The saved quotation on Letter pages: who and what it quotes, one row a line, the totals and the conditions. */
    private fun pdf(account: Account, service: WorkshopService, quote: Quotation): ByteArray {
        val regular = TextPdf.regular
        val bold = TextPdf.bold
        val (untaxed, tax, total) = totals(quote.lines, quote.vatEnabled, quote.vatRate)
        val text = buildList {
            add(bold to "Presupuesto ${quote.name}, versión ${quote.version}")
            add(regular to "${account.companyName} · ${WorkshopBackend.display(quote.savedAt)}")
            add(regular to "Servicio ${service.reference}: ${service.title}")
            add(regular to "Cliente: ${service.customerName}")
            add(regular to "Vehículo: ${service.vehicle} ${service.plate}".trim())
            add(regular to "")
            quote.lines.forEach { add(regular to "${plain(it.quantity)} × ${it.name}: ${money(it.priceUnit)} c/u = ${money(subtotal(it))}") }
            add(regular to "")
            add(regular to "Subtotal: ${money(untaxed)}")
            add(regular to if (quote.vatEnabled) "IVA ${plain(quote.vatRate)}%: ${money(tax)}" else "Sin IVA")
            add(bold to "Total: ${money(total)}")
            if (quote.conditions.isNotBlank()) {
                add(regular to "")
                add(bold to "Condiciones")
                quote.conditions.lines().forEach { add(regular to it) }
            }
        }
        return TextPdf.document(text)
    }

    private fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    private fun money(amount: Number): String = "$CURRENCY ${"%,.2f".format(Locale.US, amount)}"

    companion object {
        private const val PATH = "workshops/customer-services/{serviceId}/quotation"
        private const val CURRENCY = "MXN"
        private val STATE_LABELS = mapOf("draft" to "Por enviar", "sent" to "Enviado", "accepted" to "Aceptado")
    }
}
