/*
 * Part of the backend stand-in (BackendStandIn.kt): the history of the signed-in workshop's services
 * (Historial), computed over WorkshopBackend's records. GET workshops/reports/services answers
 * WorkshopReportPage for WorkshopReportQuery's filters: status (finished means delivered, active
 * not yet, or all), the period from/to as days in the timezone sent, on the day of delivery or of
 * intake (date_basis closed or created; a period leaves out services without that date), origin,
 * budget_status, customer, vehicle (also plates, VIN and unit), visit_kind and the quotation's
 * archive. Rows come newest first, limit of them from offset; total, totals (the quotations' totals
 * by currency), missing_amount_count and the groups (group_by month, day or state) count every row
 * that passes, and snapshot names that set, so a later page of a set that changed since is refused.
 * GET .../services/{source}/{serviceId} answers one service's detail with its evidence, and .../pdf
 * its dossier, a PDF made with PDFBox: its data, states, quotation and evidence, then a page a photo.
 * POST workshops/customer-services/{serviceId}/quotation/archive archives or restores the service's
 * quotation, from the state the app last read and once per request_uuid.
 */
package stubs.backend

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class ReportsBackend(private val backend: BackendStandIn, private val records: WorkshopBackend) {
    init {
        backend.route("GET", "workshops/reports/services") { call -> page(call) }
        backend.route("GET", DETAIL) { call ->
            val service = service(call)
            mapOf(
                "customer_service" to records.serviceJson(service),
                "assigned_service" to null,
                "evidences" to evidence(service).map { records.evidenceJson(it) },
                "notice" to null,
            )
        }
        backend.route("GET", "$DETAIL/pdf") { call ->
            val service = service(call)
            RawBody(
                dossier(backend.auth.session(call).account, service),
                "application/pdf",
                mapOf("Content-Disposition" to "attachment; filename=\"Expediente-${service.reference}.pdf\""),
            )
        }
        backend.route("POST", "workshops/customer-services/{serviceId}/quotation/archive") { call -> archive(call) }
    }

    private fun page(call: Call): Map<String, Any?> {
        val companyId = backend.auth.session(call).account.companyId
        val query = call.query
        fun option(key: String, default: String, allowed: Set<String>): String =
            (query[key] ?: default).also { if (it !in allowed) throw Failure(422, "validation_error", "Filtro no válido: $key=$it.") }
        fun day(key: String): LocalDate? = query[key]?.let {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: throw Failure(422, "validation_error", "Fecha no válida: $it (usa AAAA-MM-DD).")
        }
        val status = option("status", "finished", setOf("finished", "active", "all"))
        val basis = option("date_basis", "closed", setOf("closed", "created"))
        val origin = option("origin", "all", setOf("all", "workshop", "docar_customer"))
        val budget = option("budget_status", "all", WorkshopBackend.BUDGET_LABELS.keys + "all")
        val visit = option("visit_kind", "all", WorkshopBackend.VISIT_KINDS + "all")
        val archive = option("archive", "unarchived", setOf("unarchived", "archived", "all"))
        val groupBy = option("group_by", "month", setOf("month", "day", "state"))
        val zone = runCatching { ZoneId.of(query["timezone"]) }.getOrDefault(WorkshopBackend.ZONE)
        val (from, to) = day("from") to day("to")
        if (from != null && to != null && from > to) throw Failure(422, "validation_error", "La fecha inicial debe ser anterior a la final.")
        val customer = query["customer"].orEmpty().trim()
        val vehicle = query["vehicle"].orEmpty().trim()
        val limit = query["limit"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: 40
        val offset = query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
        val rows = records.workshops[companyId]?.services.orEmpty().filter { service ->
            val day = date(service, basis)?.let { LocalDate.ofInstant(it, zone) }
            // The stand-in holds only the workshop's own services, none ordered through Docar.
            origin != "docar_customer" &&
                (status == "all" || (service.state == "delivered") == (status == "finished")) &&
                (budget == "all" || service.budgetStatus == budget) &&
                (visit == "all" || service.visitKind == visit) &&
                (archive == "all" || (records.quotations.quotations[service.id]?.archived == true) == (archive == "archived")) &&
                (from == null || day != null && day >= from) &&
                (to == null || day != null && day <= to) &&
                service.customerName.contains(customer, ignoreCase = true) &&
                listOf(service.vehicle, service.plate, service.vin, service.unitNumber).any { it.contains(vehicle, ignoreCase = true) }
        }.sortedWith(compareByDescending<WorkshopService> { date(it, basis) ?: it.createdAt }.thenByDescending { it.id })
        val snapshot = UUID.nameUUIDFromBytes(
            rows.joinToString { "${it.id}:${it.revision}:${records.quotations.quotations[it.id]?.let { quote -> "${quote.version}:${quote.archived}" }}" }.toByteArray(),
        ).toString()
        if (offset > 0 && query["snapshot"].let { it != null && it != snapshot }) {
            throw Failure(409, "snapshot_changed", "Los servicios cambiaron durante la consulta. Actualiza el historial.")
        }
        val items = rows.drop(offset).take(limit)
        return mapOf(
            "items" to items.map { rowJson(it, basis, groupBy, zone) },
            "total" to rows.size,
            "totals" to totals(rows),
            "groups" to rows.groupBy { group(it, basis, groupBy, zone) }.map { (key, members) ->
                mapOf("key" to key.first, "label" to key.second, "count" to members.size, "totals" to totals(members))
            },
            "next_offset" to offset + items.size,
            "has_more" to (offset + items.size < rows.size),
            "snapshot" to snapshot,
            "missing_amount_count" to rows.count { amount(it) == null },
            "archive_supported" to true,
        )
    }

    /**
     * The service as a row of the history (WorkshopReportRow), dated and grouped as a query asks: on
     * the day of its delivery (basis closed) or of its intake (created) where the app is (zone), and
     * by month, day or state.
     */
    fun rowJson(service: WorkshopService, basis: String = "closed", groupBy: String = "month", zone: ZoneId = WorkshopBackend.ZONE): Map<String, Any?> {
        val quote = records.quotations.quotations[service.id]
        val amount = amount(service)
        val closed = service.stateTimes["delivered"]
        val json = records.serviceJson(service)
        val (groupKey, groupLabel) = group(service, basis, groupBy, zone)
        val display = DISPLAY.withZone(zone)
        return mapOf(
            "key" to "workshop-${service.id}",
            "id" to service.id,
            "origin" to "workshop",
            "origin_label" to "Ingresado por taller",
            "reference" to service.reference,
            "customer" to service.customerName,
            "vehicle" to service.vehicle,
            "title" to service.title,
            "unit" to service.unitNumber,
            "plate" to service.plate,
            "vin" to service.vin,
            "state" to service.state,
            "state_label" to WorkshopBackend.STATE_LABELS[service.state],
            "budget_status" to service.budgetStatus,
            "budget_label" to WorkshopBackend.BUDGET_LABELS[service.budgetStatus],
            "amount" to amount,
            "currency" to CURRENCY,
            "amount_label" to (amount?.let { money(it) } ?: "Sin importe"),
            "created_at" to WorkshopBackend.stamp(service.createdAt),
            "closed_at" to closed?.let { WorkshopBackend.stamp(it) }.orEmpty(),
            "closure_label" to (closed?.let { "Entregado el ${display.format(it)}" } ?: "Sin entregar"),
            "cover_evidence_id" to json["cover_evidence_id"],
            "date_label" to (date(service, basis)?.let { display.format(it) } ?: "Sin fecha"),
            "group_key" to groupKey,
            "group_label" to groupLabel,
            "visit_kind" to service.visitKind,
            "previous_reference" to json["previous_reference"],
            "warranty_return_count" to records.workshops[service.companyId]?.services.orEmpty().count { it.previousServiceId == service.id && it.visitKind == "warranty" },
            "quotation_id" to (quote?.id ?: 0L),
            "quotation_archived" to (quote?.archived == true),
            "can_archive_quote" to (quote != null),
        )
    }

    /** When a service is reported on: its delivery, or its intake for basis "created". */
    private fun date(service: WorkshopService, basis: String): Instant? = if (basis == "created") service.createdAt else service.stateTimes["delivered"]

    /** The key and label of the service's group: its state, or the day or month of its date. */
    private fun group(service: WorkshopService, basis: String, groupBy: String, zone: ZoneId): Pair<String, String> {
        val day = date(service, basis)?.let { LocalDate.ofInstant(it, zone) }
        return when {
            groupBy == "state" -> service.state to WorkshopBackend.STATE_LABELS.getValue(service.state)
            day == null -> "none" to "Sin fecha"
            groupBy == "day" -> day.toString() to DAY.format(day)
            else -> YearMonth.from(day).toString() to MONTH.format(day).replaceFirstChar { it.titlecase(SPANISH) }
        }
    }

    /** The quotation's total, or null for a service without a saved quotation. */
    private fun amount(service: WorkshopService): Double? = records.quotations.quotationJson(service)?.get("amount_total") as Double?

    /** The sum of the services' amounts as WorkshopReportAmount; none when no service has one. */
    private fun totals(services: List<WorkshopService>): List<Map<String, Any?>> {
        val amounts = services.mapNotNull { amount(it) }
        if (amounts.isEmpty()) return emptyList()
        val sum = amounts.fold(BigDecimal.ZERO) { total, amount -> total + BigDecimal.valueOf(amount) }.toDouble()
        return listOf(mapOf("currency" to CURRENCY, "label" to money(sum), "amount" to sum))
    }

    /**
     * Answered as WorkshopQuoteArchiveResult. The quotation must be the one the app read (quote_id)
     * and still archived as it read it (expected_archived); a request_uuid already applied is
     * answered as the quotation is now, marked replayed, and not applied again.
     */
    private fun archive(call: Call): Map<String, Any?> {
        val service = service(call)
        val quote = records.quotations.quotations[service.id]
            ?: throw Failure(409, "quotation_not_found", "El servicio no tiene presupuesto guardado.")
        val workshop = records.workshopOf(service.companyId)
        val key = "${call.path} ${call.text("request_uuid")}"
        val replayed = call.text("request_uuid").isNotEmpty() && workshop.applied[key] == service.id
        if (!replayed) {
            fun flag(name: String) = call.body.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean
                ?: throw Failure(422, "validation_error", "Falta $name.")
            if (call.body.get("quote_id")?.takeIf { it.isJsonPrimitive }?.asLong != quote.id) {
                throw Failure(409, "quotation_changed", "El presupuesto cambió. Actualiza el historial.")
            }
            if (flag("expected_archived") != quote.archived) {
                throw Failure(409, "archive_conflict", "El presupuesto ya cambió de archivo en otro dispositivo. Actualiza el historial.")
            }
            quote.archived = flag("archived")
            if (call.text("request_uuid").isNotEmpty()) workshop.applied[key] = service.id
        }
        return mapOf("quote_id" to quote.id, "service_id" to service.id, "archived" to quote.archived, "replayed" to replayed)
    }

    /** The signed-in workshop's service named by the path; its source, when there is one, must be "workshop". */
    private fun service(call: Call): WorkshopService {
        val companyId = backend.auth.session(call).account.companyId
        val serviceId = call.params["serviceId"]?.toLongOrNull()?.takeIf { call.params["source"] in setOf(null, "workshop") }
            ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")
        return records.findService(companyId, serviceId)
    }

    private fun evidence(service: WorkshopService): List<WorkshopEvidence> =
        records.workshops[service.companyId]?.evidence.orEmpty().filter { it.customerServiceId == service.id }.sortedBy { it.id }

    /** The service's dossier on Letter pages: its data, states, quotation and evidence, then a page for each photo PDFBox can read. */
    private fun dossier(account: Account, service: WorkshopService): ByteArray {
        val regular = TextPdf.regular
        val bold = TextPdf.bold
        val quote = records.quotations.quotations[service.id]
        val evidence = evidence(service)
        val text = buildList {
            add(bold to "Expediente del servicio ${service.reference}")
            add(regular to "${account.companyName} · ${WorkshopBackend.display(Instant.ofEpochMilli(backend.auth.now()))}")
            add(regular to "")
            add(regular to "Cliente: " + listOf(service.customerName, service.customerEmail, service.customerPhone).filter { it.isNotBlank() }.joinToString(" · "))
            add(regular to "Vehículo: " + listOf(service.vehicle, service.plate, service.vin, "${service.odometer} km").filter { it.isNotBlank() }.joinToString(" · "))
            add(regular to "Servicio: ${service.title}")
            if (service.request.isNotBlank()) add(regular to "Solicitud: ${service.request}")
            if (service.latestNote.isNotBlank()) add(regular to "Última nota: ${service.latestNote}")
            add(regular to "")
            add(bold to "Estados")
            service.stateTimes.entries.sortedBy { it.value }.forEach { (state, at) -> add(regular to "${WorkshopBackend.STATE_LABELS[state]}: ${WorkshopBackend.display(at)}") }
            add(regular to "")
            add(bold to "Presupuesto: ${WorkshopBackend.BUDGET_LABELS[service.budgetStatus]}")
            if (quote != null) {
                add(regular to "${quote.name}, versión ${quote.version}" + if (quote.archived) " (archivado)" else "")
                quote.lines.forEach { add(regular to "${BigDecimal.valueOf(it.quantity).stripTrailingZeros().toPlainString()} × ${it.name}: ${money(it.priceUnit)} c/u") }
                amount(service)?.let { add(bold to "Total: ${money(it)}") }
            }
            add(regular to "")
            add(bold to "Evidencias (${evidence.size})")
            evidence.forEach { add(regular to "${it.title} · ${it.filename} · ${WorkshopBackend.display(it.capturedAt)}") }
        }
        return TextPdf.document(text) { document ->
            evidence.filter { it.mimeType.startsWith("image/") }.forEach { photo ->
                // Files it cannot read as an image (and empty ones) get no page.
                val image = runCatching { PDImageXObject.createFromByteArray(document, photo.content, photo.filename) }.getOrNull() ?: return@forEach
                val scale = minOf(TextPdf.WIDTH / image.width, (TextPdf.HEIGHT - 2 * TextPdf.MARGIN - 2 * TextPdf.LEADING) / image.height, 1f)
                val sheet = PDPage(PDRectangle.LETTER).also(document::addPage)
                PDPageContentStream(document, sheet).use { stream ->
                    TextPdf.write(stream, bold, TextPdf.wrap(bold, photo.title).first(), TextPdf.HEIGHT - TextPdf.MARGIN)
                    stream.drawImage(image, TextPdf.MARGIN, TextPdf.HEIGHT - TextPdf.MARGIN - 2 * TextPdf.LEADING - image.height * scale, image.width * scale, image.height * scale)
                }
            }
        }
    }

    private fun money(amount: Double): String = "$CURRENCY ${"%,.2f".format(Locale.US, amount)}"

    companion object {
        private const val DETAIL = "workshops/reports/services/{source}/{serviceId}"
        private const val CURRENCY = "MXN"
        private val SPANISH: Locale = Locale.forLanguageTag("es-MX")
        private val MONTH = DateTimeFormatter.ofPattern("MMMM 'de' yyyy", SPANISH)
        private val DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        private val DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    }
}
