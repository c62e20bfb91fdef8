/*
 * Part of the backend stand-in (BackendStandIn.kt): the workshops' own data. GET workshops/catalogs
 * answers the catalogs the app's forms read (states, specialties, the SAT fiscal catalogs, and the
 * vehicle brands with their models and years). GET workshops/dashboard answers the panel of the
 * signed-in account's workshop (its companyId), every figure in it computed from that workshop's
 * records held here: customer services with their state and budget history, evidence, messages,
 * and the event log that the recent activity shows. A workshop's records start the first time its
 * dashboard is asked for, with two services at different stages, so a fresh sign-in shows a working
 * panel; a workshop that addService or workshopOf touched first starts empty instead. Tests and
 * other routes change the records through addService, setState, setBudgetStatus, addNote,
 * updateDetails, addEvidence, updateEvidenceCaption, trashEvidence and addMessage; the routes that
 * register and work the services from the app are in ServicesBackend.kt, those that upload, serve
 * and manage evidence in EvidenceBackend.kt, and the history of the services (each one's dossier,
 * the quotation archive) in ReportsBackend.kt. The orders of Docar's customers, which the
 * dashboard lists as its services and counts in its metrics, are OrdersBackend.kt's.
 */
package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class VehicleModel(val id: Long, val name: String, val years: IntRange)

class VehicleBrand(val id: Long, val name: String, val models: List<VehicleModel>)

class ScheduleDay(val day: String, val label: String, val isOpen: Boolean, val opening: String, val closing: String)

class WorkshopService(
    val id: Long,
    val companyId: Long,
    val reference: String,
    var customerName: String,
    var customerEmail: String,
    var customerPhone: String,
    var brand: String,
    var model: String,
    var year: Int,
    var plate: String,
    var vin: String,
    var unitNumber: String,
    var odometer: Int,
    var title: String,
    var request: String,
    var internalNotes: String,
    var estimatedDelivery: LocalDate?,
    val createdAt: Instant,
    /** "normal", or "warranty" for a vehicle that came back under the warranty of previousServiceId. */
    val visitKind: String = "normal",
    /** The earlier visit of the same vehicle this one follows from, 0 for none. */
    val previousServiceId: Long = 0,
) {
    /** Notes for the service's record that the customer sees, apart from internalNotes. */
    var notes = ""
    /** Whether the customer is invited to follow the service; only happens with an e-mail. */
    var inviteClient = true
    var state = "received"
    /** When the service entered each state it has been in. */
    val stateTimes = mutableMapOf("received" to createdAt)
    var budgetStatus = "no_budget"
    var budgetUpdatedAt: Instant? = null
    var latestNote = ""
    var updatedAt = createdAt
    /** Goes up with every change, so an edit made on an older copy can be told apart. */
    var revision = 1
    val vehicle: String get() = listOf(brand, model, year.takeIf { it > 0 }?.toString().orEmpty()).filter { it.isNotBlank() }.joinToString(" ")
}

class WorkshopEvidence(
    val id: Long,
    val companyId: Long,
    /** 0 for evidence of the workshop itself rather than of one service. */
    val customerServiceId: Long,
    val groupUuid: String,
    var title: String,
    val type: String,
    val vehicleZone: String?,
    var filename: String,
    var description: String,
    val mimeType: String,
    val content: ByteArray,
    val capturedAt: Instant,
) {
    /** A smaller JPEG of the file: the one the app uploaded with it, or one made when first asked for. */
    var preview: ByteArray? = null
}

class WorkshopMessage(val id: Long, val author: String, val body: String, val fromWorkshop: Boolean, val date: Instant)

class WorkshopEvent(val id: Long, val at: Instant, val title: String, val detail: String)

class Workshop(val companyId: Long) {
    val services = mutableListOf<WorkshopService>()
    val evidence = mutableListOf<WorkshopEvidence>()
    val messages = mutableListOf<WorkshopMessage>()
    val events = mutableListOf<WorkshopEvent>()
    /** What the workshop's registration fills in; blank until then, which the profile's progress shows. */
    var address = ""
    var latitude = 0.0
    var longitude = 0.0
    var locationAccuracy = 0.0
    var specialties = listOf<String>()
    var schedule = listOf(
        ScheduleDay("monday", "Lunes", true, "08:00", "18:00"),
        ScheduleDay("tuesday", "Martes", true, "08:00", "18:00"),
        ScheduleDay("wednesday", "Miércoles", true, "08:00", "18:00"),
        ScheduleDay("thursday", "Jueves", true, "08:00", "18:00"),
        ScheduleDay("friday", "Viernes", true, "08:00", "18:00"),
        ScheduleDay("saturday", "Sábado", true, "08:00", "14:00"),
        ScheduleDay("sunday", "Domingo", false, "", ""),
    )
    var certifiedUntil: LocalDate? = null
    var nextReference = 1
    /** The X-Request-ID of each registration from the app, with the service it created. */
    val registrations = mutableMapOf<String, Long>()
    /** Changes already applied, by route path and X-Request-ID, with the service they changed. */
    val applied = mutableMapOf<String, Long>()
    /** The X-Request-ID of each evidence upload from the app, with the evidence it stored. */
    val uploads = mutableMapOf<String, Long>()
    /** Evidence sent to the trash: out of the workshop's lists, kept so it can be recovered. */
    val trash = mutableListOf<WorkshopEvidence>()
    /** The X-Request-ID of each evidence change from the app, with the operation and the evidence it changed. */
    val managed = mutableMapOf<String, Pair<String, List<Long>>>()
}

class WorkshopBackend(private val backend: BackendStandIn) {
    val workshops = mutableMapOf<Long, Workshop>()
    private var nextId = 1L
    val quotations = QuotationBackend(backend, this)
    val reports = ReportsBackend(backend, this)
    val history = HistoryBackend(backend, this)
    val notifications = NotificationsBackend(backend, this)
    val customers = CustomersBackend(backend, this)
    val registration = RegistrationBackend(backend, this)
    val billing = BillingBackend(backend, this)
    val fiscal = FiscalBackend(backend, this)
    val profiles = ProfileBackend(backend)
    val clients = ClientBridgeBackend(backend, this)
    val orders = OrdersBackend(backend)

    val states = listOf(
        "AGU" to "Aguascalientes", "BCN" to "Baja California", "BCS" to "Baja California Sur", "CAM" to "Campeche",
        "CHP" to "Chiapas", "CHH" to "Chihuahua", "CMX" to "Ciudad de México", "COA" to "Coahuila", "COL" to "Colima",
        "DUR" to "Durango", "GUA" to "Guanajuato", "GRO" to "Guerrero", "HID" to "Hidalgo", "JAL" to "Jalisco",
        "MEX" to "Estado de México", "MIC" to "Michoacán", "MOR" to "Morelos", "NAY" to "Nayarit", "NLE" to "Nuevo León",
        "OAX" to "Oaxaca", "PUE" to "Puebla", "QUE" to "Querétaro", "ROO" to "Quintana Roo", "SLP" to "San Luis Potosí",
        "SIN" to "Sinaloa", "SON" to "Sonora", "TAB" to "Tabasco", "TAM" to "Tamaulipas", "TLA" to "Tlaxcala",
        "VER" to "Veracruz", "YUC" to "Yucatán", "ZAC" to "Zacatecas",
    )
    val specialties = listOf(
        "Mecánica general", "Afinación", "Frenos", "Suspensión y dirección", "Electricidad automotriz",
        "Aire acondicionado", "Transmisiones", "Hojalatería y pintura",
    )
    val fiscalRegimes = listOf(
        "601" to "General de Ley Personas Morales", "603" to "Personas Morales con Fines no Lucrativos",
        "606" to "Arrendamiento", "612" to "Personas Físicas con Actividades Empresariales y Profesionales",
        "616" to "Sin obligaciones fiscales", "621" to "Incorporación Fiscal",
        "625" to "Actividades Empresariales con ingresos a través de Plataformas Tecnológicas",
        "626" to "Régimen Simplificado de Confianza",
    )
    val cfdiUses = listOf("G01" to "Adquisición de mercancías", "G03" to "Gastos en general", "S01" to "Sin efectos fiscales", "CP01" to "Pagos")
    val fiscalResidences = listOf("MX" to "México", "US" to "Estados Unidos", "CA" to "Canadá", "GT" to "Guatemala", "ES" to "España")
    val vehicleBrands = listOf(
        VehicleBrand(1, "Nissan", listOf(VehicleModel(101, "Versa", 2012..2025), VehicleModel(102, "Sentra", 2013..2025), VehicleModel(103, "NP300", 2015..2025))),
        VehicleBrand(2, "Volkswagen", listOf(VehicleModel(201, "Jetta", 2011..2025), VehicleModel(202, "Vento", 2014..2022), VehicleModel(203, "Tiguan", 2017..2025))),
        VehicleBrand(3, "Chevrolet", listOf(VehicleModel(301, "Aveo", 2012..2025), VehicleModel(302, "Onix", 2021..2025))),
        VehicleBrand(4, "Toyota", listOf(VehicleModel(401, "Corolla", 2014..2025), VehicleModel(402, "Hilux", 2016..2025))),
        VehicleBrand(5, "Honda", listOf(VehicleModel(501, "Civic", 2016..2025), VehicleModel(502, "CR-V", 2017..2025))),
    )

    init {
        backend.route("GET", "workshops/catalogs") { catalogs() }
        backend.route("GET", "workshops/dashboard") { call -> dashboard(backend.auth.session(call).account) }
        ServicesBackend(backend, this)
        EvidenceBackend(backend, this)
    }

    private fun now(): Instant = Instant.ofEpochMilli(backend.auth.now())

    /** The workshop's records, started empty if it has none yet. */
    fun workshopOf(companyId: Long): Workshop = synchronized(backend) { workshops.getOrPut(companyId) { Workshop(companyId) } }

    fun findService(companyId: Long, serviceId: Long): WorkshopService =
        workshops[companyId]?.services?.firstOrNull { it.id == serviceId }
            ?: throw Failure(404, "service_not_found", "No encontramos el servicio.")

    /** Registers a service as received at createdAt, then moves it step by step up to state. */
    fun addService(
        companyId: Long,
        customerName: String,
        brand: String,
        model: String,
        year: Int,
        title: String,
        state: String = "received",
        budgetStatus: String = "no_budget",
        customerEmail: String = "",
        customerPhone: String = "",
        plate: String = "",
        vin: String = "",
        unitNumber: String = "",
        odometer: Int = 0,
        request: String = "",
        internalNotes: String = "",
        estimatedDelivery: LocalDate? = null,
        createdAt: Instant = now(),
        notes: String = "",
        inviteClient: Boolean = true,
        visitKind: String = "normal",
        previousServiceId: Long = 0,
    ): WorkshopService = synchronized(backend) {
        if (state !in STATE_LABELS) throw Failure(422, "validation_error", "Estado de servicio desconocido: $state.")
        if (customerName.isBlank() || title.isBlank()) throw Failure(422, "validation_error", "Captura el cliente y el servicio.")
        if (visitKind !in VISIT_KINDS) throw Failure(422, "validation_error", "Tipo de visita desconocido: $visitKind.")
        val previous = previousServiceId.takeIf { it != 0L }?.let { findService(companyId, it) }
        if (visitKind == "warranty" && previous == null) throw Failure(422, "validation_error", "Indica el servicio cuya garantía cubre este reingreso.")
        val workshop = workshopOf(companyId)
        val service = WorkshopService(
            nextId++, companyId, "OS-%05d".format(workshop.nextReference++), customerName.trim(), customerEmail.trim().lowercase(),
            customerPhone.trim(), brand.trim(), model.trim(), year, plate.trim().uppercase(), vin.trim().uppercase(), unitNumber.trim(),
            odometer, title.trim(), request.trim(), internalNotes.trim(), estimatedDelivery, createdAt, visitKind, previous?.id ?: 0L,
        )
        service.notes = notes.trim()
        service.inviteClient = inviteClient
        workshop.services += service
        val follows = previous?.let { if (visitKind == "warranty") " · reingreso por garantía de ${it.reference}" else " · sigue a ${it.reference}" }.orEmpty()
        log(workshop, createdAt, "Servicio registrado", "${service.reference} · ${service.customerName} · ${service.vehicle} · ${service.title}$follows")
        STATE_LABELS.keys.toList().let { it.subList(1, it.indexOf(state) + 1) }.forEach { setState(companyId, service.id, it, at = createdAt) }
        if (budgetStatus != "no_budget") setBudgetStatus(companyId, service.id, budgetStatus, createdAt)
        service
    }

    /** Moves a service one step along received → in_progress → ready → delivered. */
    fun setState(companyId: Long, serviceId: Long, state: String, note: String = "", at: Instant = now()): WorkshopService = synchronized(backend) {
        val service = findService(companyId, serviceId)
        val order = STATE_LABELS.keys.toList()
        if (state !in STATE_LABELS) throw Failure(422, "validation_error", "Estado de servicio desconocido: $state.")
        if (order.indexOf(state) != order.indexOf(service.state) + 1) {
            throw Failure(409, "invalid_transition", "El servicio está ${STATE_LABELS[service.state]!!.lowercase()} y no puede pasar a ${STATE_LABELS[state]!!.lowercase()}.")
        }
        service.state = state
        service.stateTimes[state] = at
        if (note.isNotBlank()) service.latestNote = note.trim()
        touch(service, at)
        val title = when (state) {
            "in_progress" -> "Servicio en proceso"
            "ready" -> "Vehículo listo para entrega"
            else -> "Vehículo entregado"
        }
        log(workshopOf(companyId), at, title, "${service.reference} · ${service.customerName} · ${service.vehicle}" + note.trim().let { if (it.isBlank()) "" else " · $it" })
        service
    }

    fun setBudgetStatus(companyId: Long, serviceId: Long, status: String, at: Instant = now()): WorkshopService = synchronized(backend) {
        val service = findService(companyId, serviceId)
        if (status !in BUDGET_LABELS) throw Failure(422, "validation_error", "Estado de presupuesto desconocido: $status.")
        if (service.state == "delivered") throw Failure(409, "service_closed", "El servicio ya se entregó; su presupuesto no cambia.")
        if (status == service.budgetStatus) return@synchronized service
        service.budgetStatus = status
        service.budgetUpdatedAt = at
        touch(service, at)
        val title = when (status) {
            "pending" -> "Presupuesto enviado para aprobación"
            "approved" -> "Presupuesto aprobado"
            "rejected" -> "Presupuesto rechazado"
            else -> "Presupuesto retirado"
        }
        log(workshopOf(companyId), at, title, "${service.reference} · ${service.customerName}")
        service
    }

    /** Records a note on a service still in the workshop: the latest note its card shows. */
    fun addNote(companyId: Long, serviceId: Long, note: String, at: Instant = now()): WorkshopService = synchronized(backend) {
        val service = findService(companyId, serviceId)
        if (note.isBlank()) throw Failure(422, "note_required", "Agrega una nota breve antes de continuar.")
        if (service.state == "delivered") throw Failure(409, "service_closed", "El servicio ya se entregó; ya no admite notas.")
        service.latestNote = note.trim()
        touch(service, at)
        log(workshopOf(companyId), at, "Nota agregada", "${service.reference} · ${service.customerName} · ${service.latestNote}")
        service
    }

    /**
     * Replaces a service's customer and vehicle data, title, request, notes and estimated delivery,
     * as long as revision is the one the service has now: an edit made on an older copy is refused
     * rather than undoing what changed since. A save that changes nothing leaves the service alone.
     */
    fun updateDetails(companyId: Long, serviceId: Long, revision: Int, details: ServiceDetails, at: Instant = now()): WorkshopService = synchronized(backend) {
        val service = findService(companyId, serviceId)
        if (service.state == "delivered") throw Failure(409, "service_closed", "El servicio ya se entregó; su ficha ya no se puede editar.")
        if (revision != service.revision) throw Failure(409, "revision_conflict", "La ficha cambió en otro dispositivo. Actualiza antes de guardar.")
        if (details.customerName.isBlank() || details.title.isBlank()) throw Failure(422, "validation_error", "Captura el cliente y el servicio.")
        val email = details.customerEmail.trim().lowercase()
        val plate = details.plate.trim().uppercase()
        val vin = details.vin.trim().uppercase()
        val changes = listOfNotNull(
            "cliente".takeIf { details.customerName.trim() != service.customerName },
            "correo".takeIf { email != service.customerEmail },
            "teléfono".takeIf { details.customerPhone.trim() != service.customerPhone },
            "vehículo".takeIf { details.brand.trim() != service.brand || details.model.trim() != service.model || details.year != service.year },
            "número de unidad".takeIf { details.unitNumber.trim() != service.unitNumber },
            "placas".takeIf { plate != service.plate },
            "VIN".takeIf { vin != service.vin },
            "kilometraje".takeIf { details.odometer != service.odometer },
            "servicio".takeIf { details.title.trim() != service.title },
            "solicitud".takeIf { details.request.trim() != service.request },
            "notas internas".takeIf { details.internalNotes.trim() != service.internalNotes },
            "notas".takeIf { details.notes.trim() != service.notes },
            "entrega estimada".takeIf { details.estimatedDelivery != service.estimatedDelivery },
            "invitación".takeIf { details.inviteClient != service.inviteClient },
        )
        if (changes.isEmpty()) return@synchronized service
        service.customerName = details.customerName.trim()
        service.customerEmail = email
        service.customerPhone = details.customerPhone.trim()
        service.brand = details.brand.trim()
        service.model = details.model.trim()
        service.year = details.year
        service.unitNumber = details.unitNumber.trim()
        service.plate = plate
        service.vin = vin
        service.odometer = details.odometer
        service.title = details.title.trim()
        service.request = details.request.trim()
        service.internalNotes = details.internalNotes.trim()
        service.notes = details.notes.trim()
        service.estimatedDelivery = details.estimatedDelivery
        service.inviteClient = details.inviteClient
        touch(service, at)
        log(workshopOf(companyId), at, "Ficha actualizada", "${service.reference} · ${service.customerName} · ${changes.joinToString(", ")}")
        service
    }

    fun addEvidence(
        companyId: Long,
        customerServiceId: Long = 0,
        title: String = "Evidencia del taller",
        mimeType: String = "image/jpeg",
        content: ByteArray = ByteArray(0),
        type: String = "photo",
        vehicleZone: String? = null,
        description: String = "",
        groupUuid: String = UUID.randomUUID().toString(),
        capturedAt: Instant = now(),
        /** The file's name as uploaded; blank names it evidencia-<id> with the type's extension. */
        filename: String = "",
        preview: ByteArray? = null,
    ): WorkshopEvidence = synchronized(backend) {
        val workshop = workshopOf(companyId)
        val service = customerServiceId.takeIf { it != 0L }?.let { findService(companyId, it) }
        val id = nextId++
        val kind = when {
            mimeType == "application/pdf" || !(mimeType.startsWith("image/") || mimeType.startsWith("video/")) -> "document"
            mimeType.startsWith("video/") -> "video"
            else -> type
        }
        val extension = mimeType.substringAfter('/').replace("jpeg", "jpg").substringBefore(';')
        val evidence = WorkshopEvidence(
            id, companyId, customerServiceId, groupUuid, title.trim().ifBlank { "Evidencia del taller" }, kind,
            vehicleZone?.trim()?.ifBlank { null }, filename.trim().ifBlank { "evidencia-$id.$extension" }, description.trim(),
            mimeType, content, capturedAt,
        )
        evidence.preview = preview
        workshop.evidence += evidence
        service?.let { touch(it, capturedAt) }
        log(workshop, capturedAt, "Evidencia agregada", listOfNotNull(service?.reference, evidence.title).joinToString(" · "))
        evidence
    }

    fun findEvidence(companyId: Long, evidenceId: Long): WorkshopEvidence =
        workshops[companyId]?.evidence?.firstOrNull { it.id == evidenceId }
            ?: throw Failure(404, "evidence_not_found", "No encontramos la evidencia en este taller.")

    /**
     * Renames an evidence's file, keeping its extension (as the app shows it: the part after the
     * last dot, unless the name starts or ends with that dot), and replaces its description; a
     * non-blank title replaces the title too. A change that leaves everything as it was is not logged.
     */
    fun updateEvidenceCaption(companyId: Long, evidenceId: Long, filenameStem: String, description: String, title: String = "", at: Instant = now()): WorkshopEvidence = synchronized(backend) {
        val evidence = findEvidence(companyId, evidenceId)
        val stem = filenameStem.trim()
        if (stem.isEmpty()) throw Failure(422, "validation_error", "Escribe el nombre del archivo.")
        if (stem.any { it == '/' || it == '\\' || it.isISOControl() }) throw Failure(422, "validation_error", "El nombre del archivo no puede llevar diagonales ni saltos de línea.")
        if (stem.length > 120) throw Failure(422, "validation_error", "El nombre del archivo no puede pasar de 120 caracteres.")
        if (description.trim().length > 1000) throw Failure(422, "validation_error", "La descripción no puede pasar de 1000 caracteres.")
        if (title.trim().length > 128) throw Failure(422, "validation_error", "El título no puede pasar de 128 caracteres.")
        val dot = evidence.filename.lastIndexOf('.')
        val extension = if (dot > 0 && dot < evidence.filename.lastIndex) evidence.filename.substring(dot) else ""
        val filename = "$stem$extension"
        val newTitle = title.trim().ifBlank { evidence.title }
        if (filename == evidence.filename && description.trim() == evidence.description && newTitle == evidence.title) return@synchronized evidence
        val before = evidence.filename
        evidence.filename = filename
        evidence.description = description.trim()
        evidence.title = newTitle
        val service = workshops[companyId]?.services?.firstOrNull { it.id == evidence.customerServiceId }
        service?.let { touch(it, at) }
        log(workshopOf(companyId), at, "Evidencia actualizada", listOfNotNull(service?.reference, if (before == filename) filename else "$before → $filename").joinToString(" · "))
        evidence
    }

    /** Moves evidence to the workshop's trash, all of it or none: every id must be live evidence of the workshop. */
    fun trashEvidence(companyId: Long, evidenceIds: List<Long>, at: Instant = now()): List<WorkshopEvidence> = synchronized(backend) {
        if (evidenceIds.isEmpty()) throw Failure(422, "validation_error", "Elige al menos una evidencia.")
        val known = workshops[companyId]
        val chosen = evidenceIds.distinct().map { id ->
            known?.evidence?.firstOrNull { it.id == id }
                ?: if (known?.trash?.any { it.id == id } == true) throw Failure(409, "evidence_trashed", "La evidencia $id ya está en la papelera.")
                else throw Failure(404, "evidence_not_found", "No encontramos la evidencia $id en este taller.")
        }
        val workshop = workshopOf(companyId)
        workshop.evidence -= chosen.toSet()
        workshop.trash += chosen
        chosen.groupBy { it.customerServiceId }.forEach { (serviceId, items) ->
            val service = workshop.services.firstOrNull { it.id == serviceId }
            service?.let { touch(it, at) }
            log(workshop, at, if (items.size == 1) "Evidencia enviada a la papelera" else "Evidencias enviadas a la papelera",
                listOfNotNull(service?.reference, items.joinToString(", ") { it.filename }).joinToString(" · "))
        }
        chosen
    }

    fun addMessage(companyId: Long, author: String, body: String, fromWorkshop: Boolean = false, at: Instant = now()): WorkshopMessage = synchronized(backend) {
        val workshop = workshopOf(companyId)
        val message = WorkshopMessage(nextId++, author.trim(), body.trim(), fromWorkshop, at)
        workshop.messages += message
        log(workshop, at, if (fromWorkshop) "Mensaje enviado" else "Mensaje de ${message.author}", message.body.take(80))
        message
    }

    private fun touch(service: WorkshopService, at: Instant) {
        service.updatedAt = maxOf(service.updatedAt, at)
        service.revision++
    }

    private fun log(workshop: Workshop, at: Instant, title: String, detail: String) {
        workshop.events += WorkshopEvent(nextId++, at, title, detail)
    }

    /** Two services a workshop starts with: one ready for a day, one waiting on its budget. */
    private fun seed(workshop: Workshop) {
        val clock = now()
        val today = LocalDate.ofInstant(clock, ZONE)
        val id = workshop.companyId
        val versa = addService(
            id, "Mariana López", "Nissan", "Versa", 2020, "Afinación mayor", customerEmail = "mariana.lopez@example.com",
            customerPhone = "9981234567", plate = "UZK-482-C", odometer = 68_450,
            request = "Cambio de bujías, filtros y aceite; revisar ruido al frenar.", estimatedDelivery = today.minusDays(1),
            createdAt = clock.minus(Duration.ofDays(3)),
        )
        setBudgetStatus(id, versa.id, "pending", versa.createdAt.plus(Duration.ofHours(2)))
        setBudgetStatus(id, versa.id, "approved", versa.createdAt.plus(Duration.ofHours(5)))
        setState(id, versa.id, "in_progress", at = versa.createdAt.plus(Duration.ofHours(6)))
        setState(id, versa.id, "ready", "Afinación terminada; balatas delanteras al 40 %.", clock.minus(Duration.ofHours(26)))
        val jetta = addService(
            id, "Jorge Ramírez", "Volkswagen", "Jetta", 2018, "Revisión de frenos", customerPhone = "9987654321",
            plate = "VRT-915-B", odometer = 112_300, request = "Rechinido en frenos traseros y pedal esponjoso.",
            estimatedDelivery = today.plusDays(2), createdAt = clock.minus(Duration.ofHours(5)),
        )
        setBudgetStatus(id, jetta.id, "pending", clock.minus(Duration.ofHours(4)))
    }

    fun catalogs(): Map<String, Any?> = mapOf(
        "states" to states.mapIndexed { index, (code, name) -> item(index + 1L, name, code) },
        "specialties" to specialties.mapIndexed { index, name -> item(index + 1L, name, slug(name)) },
        "fiscal_regimes" to fiscalRegimes.mapIndexed { index, (code, name) -> item(index + 1L, name, code) },
        "cfdi_uses" to cfdiUses.mapIndexed { index, (code, name) -> item(index + 1L, name, code) },
        "fiscal_residences" to fiscalResidences.mapIndexed { index, (code, name) -> item(index + 1L, name, code) },
        "vehicle_brands" to vehicleBrands.map { item(it.id, it.name, slug(it.name)) },
        "vehicle_models" to vehicleBrands.flatMap { brand ->
            brand.models.map { mapOf("id" to it.id, "brand_id" to brand.id, "name" to it.name, "code" to slug(it.name)) }
        },
        "vehicle_years" to vehicleBrands.flatMap { it.models }.flatMap { model ->
            model.years.reversed().map { year -> mapOf("id" to model.id * 10_000 + year, "model_id" to model.id, "year" to year, "name" to "$year", "code" to "$year") }
        },
    )

    fun dashboard(account: Account): Map<String, Any?> {
        val fresh = account.companyId !in workshops
        val workshop = workshopOf(account.companyId)
        if (fresh && !account.registrationRequired) seed(workshop)
        val clock = now()
        val services = workshop.services.sortedWith(compareByDescending<WorkshopService> { it.createdAt }.thenByDescending { it.id })
        val ordered = orders.of(account.companyId)
        return mapOf(
            "profile" to profile(account, workshop),
            "metrics" to mapOf(
                "active_services" to services.count { it.state != "delivered" } + ordered.count { it.active },
                "ready_services" to services.count { it.state == "ready" } + ordered.count { it.state == "ready" },
                "evidence_count" to workshop.evidence.size,
                "message_count" to workshop.messages.size,
                "customer_services" to services.size,
            ),
            "alerts" to alerts(account, workshop, clock),
            "activities" to workshop.events.sortedWith(compareByDescending<WorkshopEvent> { it.at }.thenByDescending { it.id }).take(10).map {
                mapOf("id" to it.id, "title" to it.title, "detail" to it.detail, "date" to stamp(it.at))
            },
            // Services that Docar's customers ordered through Docar (OrdersBackend.kt).
            "services" to ordered.map { orders.orderJson(it) },
            "customer_services" to services.map { serviceJson(it) },
            "evidences" to workshop.evidence.sortedByDescending { it.id }.map { evidenceJson(it) },
            "messages" to workshop.messages.sortedByDescending { it.date }.map {
                mapOf("id" to it.id, "author" to it.author, "body" to it.body, "date" to stamp(it.date), "from_workshop" to it.fromWorkshop, "notice" to null)
            },
        )
    }

    private fun alerts(account: Account, workshop: Workshop, now: Instant): List<Map<String, String>> = buildList {
        fun alert(level: String, title: String, message: String) = add(mapOf("level" to level, "title" to title, "message" to message))
        fun hours(since: Instant?) = since?.let { Duration.between(it, now).toHours() } ?: 0L
        if (account.registrationRequired) alert("warning", "Registro del taller pendiente", "Completa el registro del taller para recibir y dar seguimiento a servicios.")
        val active = workshop.services.filter { it.state != "delivered" }
        val today = LocalDate.ofInstant(now, ZONE)
        val late = active.filter { it.state != "ready" && it.estimatedDelivery?.isBefore(today) == true }
        if (late.isNotEmpty()) alert("danger", plural(late.size, "entrega vencida", "entregas vencidas"), "${refs(late)}: ya pasó la fecha estimada de entrega.")
        val ready = active.filter { it.state == "ready" }
        if (ready.isNotEmpty()) {
            val oldest = ready.maxOf { hours(it.stateTimes["ready"]) }
            alert(
                if (oldest >= 24) "warning" else "info",
                plural(ready.size, "vehículo listo sin entregar", "vehículos listos sin entregar"),
                "${refs(ready)}: avisa al cliente para recogerlo. El más antiguo lleva $oldest h listo.",
            )
        }
        val pending = active.filter { it.budgetStatus == "pending" }
        if (pending.isNotEmpty()) {
            val oldest = pending.maxOf { hours(it.budgetUpdatedAt) }
            alert(
                if (oldest >= 48) "warning" else "info",
                plural(pending.size, "presupuesto espera aprobación", "presupuestos esperan aprobación"),
                "${refs(pending)}: da seguimiento con el cliente. El más antiguo lleva $oldest h sin respuesta.",
            )
        }
        val undocumented = active.filter { service -> workshop.evidence.none { it.customerServiceId == service.id } }
        if (undocumented.isNotEmpty()) alert("info", plural(undocumented.size, "servicio sin evidencia", "servicios sin evidencia"), "${refs(undocumented)}: agrega fotos de la recepción del vehículo.")
        val gaps = profileGaps(account, workshop)
        if (!account.registrationRequired && gaps.isNotEmpty()) alert("info", "Perfil del taller incompleto", "Falta: ${gaps.joinToString(", ")}.")
    }

    private fun profileGaps(account: Account, workshop: Workshop) = listOfNotNull(
        "nombre comercial".takeIf { account.companyName.isBlank() },
        "RFC".takeIf { account.businessVat.isBlank() },
        "teléfono".takeIf { account.primaryPhone.isBlank() },
        "dirección".takeIf { workshop.address.isBlank() },
        "especialidades".takeIf { workshop.specialties.isEmpty() },
        "horario".takeIf { workshop.schedule.none { it.isOpen } },
    )

    private fun profile(account: Account, workshop: Workshop): Map<String, Any?> {
        val gaps = profileGaps(account, workshop)
        val cover = workshop.evidence.filter { it.customerServiceId == 0L && it.mimeType.startsWith("image/") }.minByOrNull { it.id }
        return mapOf(
            "linked" to !account.registrationRequired,
            "name" to account.companyName.ifBlank { account.name },
            "reference" to "TAL-%05d".format(account.companyId),
            "workshop_code" to "DOC%04d".format(account.companyId),
            "state" to if (account.registrationRequired) "registration_required" else "active",
            "state_label" to if (account.registrationRequired) "Registro pendiente" else "Activo",
            "progress" to (PROFILE_ITEMS - gaps.size) * 100 / PROFILE_ITEMS,
            "certification_expiry" to workshop.certifiedUntil?.toString().orEmpty(),
            "responsible_name" to account.name,
            "email" to account.email,
            "phone" to account.primaryPhone,
            "address" to workshop.address,
            "latitude" to workshop.latitude,
            "longitude" to workshop.longitude,
            "location_accuracy" to workshop.locationAccuracy,
            "schedule" to workshop.schedule.map {
                mapOf("day" to it.day, "label" to it.label, "is_open" to it.isOpen, "opening" to it.opening, "closing" to it.closing)
            },
            "schedule_summary" to scheduleSummary(workshop.schedule),
            "specialties" to workshop.specialties,
            "cover_evidence_id" to (cover?.id ?: 0L),
            "distinction" to distinction(account, workshop),
            "warranty_settings" to history.settingsJson(account.companyId),
            "vehicle_history_enabled" to true,
            "customer_contacts_enabled" to false,
            "legal_name" to null,
            "vat" to account.businessVat.ifBlank { null },
            "website" to null,
        ) + profiles.profileJson(account.companyId)
    }

    /** Consecutive days with the same hours read as one range: "Lun a Vie 08:00–18:00 · Sáb 08:00–14:00 · Dom cerrado". */
    private fun scheduleSummary(schedule: List<ScheduleDay>): String {
        val runs = mutableListOf<MutableList<ScheduleDay>>()
        for (day in schedule) {
            val last = runs.lastOrNull()?.last()
            if (last != null && last.isOpen == day.isOpen && last.opening == day.opening && last.closing == day.closing) runs.last().add(day) else runs.add(mutableListOf(day))
        }
        return runs.joinToString(" · ") { group ->
            val days = if (group.size == 1) group[0].label.take(3) else "${group.first().label.take(3)} a ${group.last().label.take(3)}"
            if (group[0].isOpen) "$days ${group[0].opening}–${group[0].closing}" else "$days cerrado"
        }
    }

    /** The level follows the delivered services that carry evidence; an unregistered workshop has none. */
    private fun distinction(account: Account, workshop: Workshop): Map<String, Any?> {
        val documented = workshop.services.count { service -> service.state == "delivered" && workshop.evidence.any { it.customerServiceId == service.id } }
        val index = if (account.registrationRequired) 0 else LEVELS.indexOfLast { it.minDocumented in 0..documented }
        val level = LEVELS[index]
        val next = LEVELS.getOrNull(index + 1)
        return mapOf(
            "level" to level.key,
            "label" to level.label,
            "color" to level.color,
            "search_priority" to level.searchPriority,
            "summary" to if (account.registrationRequired) "Completa el registro para que Docar verifique el taller." else "${plural(documented, "servicio entregado", "servicios entregados")} con evidencia.",
            "benefits" to level.benefits,
            "next_level_label" to next?.label.orEmpty(),
            "next_level_summary" to when {
                next == null -> "Tienes el nivel más alto."
                next.minDocumented == 0 -> "Completa el registro del taller."
                else -> "Entrega ${plural(next.minDocumented - documented, "servicio más", "servicios más")} con evidencia para obtener ${next.label}."
            },
            "next_level_benefits" to next?.benefits.orEmpty(),
        )
    }

    fun serviceJson(service: WorkshopService): Map<String, Any?> {
        val evidence = workshops[service.companyId]?.evidence.orEmpty().filter { it.customerServiceId == service.id }
        val invited = service.inviteClient && service.customerEmail.isNotBlank()
        val previous = workshops[service.companyId]?.services?.firstOrNull { it.id == service.previousServiceId && it.id != 0L }
        fun moment(state: String) = service.stateTimes[state]?.let { display(it) } ?: "Pendiente / no registrada"
        return mapOf(
            "id" to service.id,
            "reference" to service.reference,
            "state" to service.state,
            "state_label" to STATE_LABELS[service.state],
            "budget_status" to service.budgetStatus,
            "budget_status_label" to BUDGET_LABELS[service.budgetStatus],
            "budget_status_updated_at" to service.budgetUpdatedAt?.let { stamp(it) }.orEmpty(),
            "customer_name" to service.customerName,
            "customer_email" to service.customerEmail,
            "customer_phone" to service.customerPhone,
            "vehicle" to service.vehicle,
            "vehicle_plate" to service.plate,
            "vehicle_vin" to service.vin,
            "odometer" to service.odometer,
            "service_title" to service.title,
            "service_request" to service.request,
            "estimated_delivery" to service.estimatedDelivery?.toString().orEmpty(),
            "latest_note" to service.latestNote,
            "invitation_state" to if (invited) "invited" else "not_invited",
            "invitation_state_label" to when {
                invited -> "Invitación enviada"
                service.customerEmail.isBlank() -> "Sin invitación: falta correo"
                else -> "Sin invitación"
            },
            "evidence_count" to evidence.size,
            "cover_evidence_id" to (evidence.filter { it.mimeType.startsWith("image/") }.minByOrNull { it.id }?.id ?: 0L),
            "quotation" to quotations.quotationJson(service),
            "created_at" to stamp(service.createdAt),
            "updated_at" to stamp(service.updatedAt),
            "next_actions" to NEXT_ACTIONS[service.state].orEmpty().map {
                mapOf("key" to it[0], "label" to it[1], "description" to it[2], "note_required" to (it[0] == "note"))
            },
            "vehicle_unit_number" to service.unitNumber,
            "service_origin" to "workshop",
            "service_origin_label" to "Ingresado por taller",
            "default_quotation_conditions" to profiles.settingsOf(service.companyId).conditions.ifEmpty { null },
            "service_dates" to mapOf(
                "issued" to display(service.createdAt),
                "received" to moment("received"),
                "started" to moment("in_progress"),
                "finished" to moment("ready"),
                "timezone" to ZONE.id,
            ),
            "can_edit_details" to (service.state != "delivered"),
            "edit_revision" to service.revision,
            "editable_details" to requestJson(service),
            "quotation_vat" to profiles.vatJson(profiles.settingsOf(service.companyId)),
            "notice" to null,
            "vehicle_history_enabled" to true,
            "warranty_settings" to history.settingsJson(service.companyId),
            "warranty" to history.warrantyJson(service),
            "visit_kind" to service.visitKind,
            "previous_service_id" to (previous?.id ?: 0L),
            "previous_reference" to previous?.reference,
            "customer_contact" to null,
        )
    }

    /**
     * The service's data as the intake form holds it (WorkshopCustomerServiceRequest): what its edit
     * form starts from, and what a later visit of the same vehicle is seeded with.
     */
    fun requestJson(service: WorkshopService): Map<String, Any?> {
        val brand = vehicleBrands.firstOrNull { it.name.equals(service.brand, ignoreCase = true) }
        val model = brand?.models?.firstOrNull { it.name.equals(service.model, ignoreCase = true) }
        val previous = workshops[service.companyId]?.services?.firstOrNull { it.id == service.previousServiceId && it.id != 0L }
        return mapOf(
            "customer_name" to service.customerName, "customer_email" to service.customerEmail, "customer_phone" to service.customerPhone,
            "vehicle_brand" to service.brand, "vehicle_brand_id" to (brand?.id ?: 0L),
            "vehicle_model" to service.model, "vehicle_model_id" to (model?.id ?: 0L), "vehicle_year" to service.year,
            "vehicle_unit_number" to service.unitNumber, "vehicle_plate" to service.plate, "vehicle_vin" to service.vin,
            "odometer" to service.odometer, "service_title" to service.title, "service_request" to service.request,
            "internal_notes" to service.internalNotes, "estimated_delivery" to service.estimatedDelivery?.toString().orEmpty(),
            "privacy_accepted" to true, "tracking_consent" to true, "invite_client" to service.inviteClient,
            "previous_service_id" to (previous?.id ?: 0L), "visit_kind" to service.visitKind, "warranty_version_id" to 0L,
            "previous_reference" to previous?.reference.orEmpty(), "notes" to service.notes,
            "source_order_id" to "", "source_item_id" to "", "source_warranty_id" to "", "pickup_required" to false,
            "delivery_required" to false, "urgent" to false, "warranty_id" to 0L,
        )
    }

    fun evidenceJson(evidence: WorkshopEvidence): Map<String, Any?> {
        val workshop = workshops[evidence.companyId]
        val service = workshop?.services?.firstOrNull { it.id == evidence.customerServiceId }
        val cover = workshop?.evidence.orEmpty()
            .filter { it.customerServiceId == evidence.customerServiceId && it.mimeType.startsWith("image/") }
            .minByOrNull { it.id }
        return mapOf(
            "id" to evidence.id,
            "group_uuid" to evidence.groupUuid,
            "title" to evidence.title,
            "type" to evidence.type,
            "vehicle_zone" to evidence.vehicleZone,
            "vehicle_zone_label" to evidence.vehicleZone?.let { ZONE_LABELS[it] ?: it },
            "filename" to evidence.filename,
            "description" to evidence.description,
            "captured_at" to stamp(evidence.capturedAt),
            "mime_type" to evidence.mimeType,
            "file_size" to evidence.content.size,
            "is_cover" to (cover?.id == evidence.id),
            "source" to "workshop",
            // Docar customers' services would carry service_id; the workshop's own carry customer_service_id.
            "service_id" to 0L,
            "service_reference" to "",
            "customer_service_id" to evidence.customerServiceId,
            "customer_service_reference" to service?.reference.orEmpty(),
            "content_url" to "${backend.baseUrl}workshops/evidence/${evidence.id}/content",
            "preview_url" to "${backend.baseUrl}workshops/evidence/${evidence.id}/preview",
        )
    }

    private fun item(id: Long, name: String, code: String) = mapOf("id" to id, "name" to name, "code" to code)

    private fun slug(name: String) = name.uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_')

    private fun plural(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"

    private fun refs(services: List<WorkshopService>) =
        services.take(3).joinToString(", ") { "${it.reference} (${it.customerName})" } + if (services.size > 3) " y ${services.size - 3} más" else ""

    private class Level(val key: String, val label: String, val color: String, val searchPriority: Int, val minDocumented: Int, val benefits: List<String>)

    companion object {
        val ZONE: ZoneId = ZoneId.of("America/Cancun")
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        private val DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZONE)
        fun stamp(at: Instant): String = STAMP.format(at)
        fun display(at: Instant): String = DISPLAY.format(at)

        /** In the order a service goes through them. */
        val STATE_LABELS = linkedMapOf("received" to "Recibido", "in_progress" to "En proceso", "ready" to "Listo para entrega", "delivered" to "Entregado")
        val BUDGET_LABELS = mapOf("no_budget" to "Sin presupuesto", "pending" to "Pendiente de aprobación", "approved" to "Aprobado", "rejected" to "Rechazado")
        private val NOTE = listOf("note", "Agregar nota", "Registra un avance visible en el historial del servicio.")
        /** key, label, description of what each state allows next; the "note" action needs a note. */
        val NEXT_ACTIONS = mapOf(
            "received" to listOf(listOf("start", "Iniciar trabajo", "El vehículo pasa a En proceso."), NOTE),
            "in_progress" to listOf(listOf("ready", "Marcar como listo", "Avisa al cliente que puede recoger el vehículo."), NOTE),
            "ready" to listOf(listOf("deliver", "Registrar entrega", "Cierra el servicio y lo pasa al historial."), NOTE),
        )
        /** The state each action moves a service to. */
        val ACTION_STATES = mapOf("start" to "in_progress", "ready" to "ready", "deliver" to "delivered")
        val VISIT_KINDS = setOf("normal", "warranty")
        private val ZONE_LABELS = mapOf(
            "front" to "Frente", "rear" to "Parte trasera", "left" to "Costado izquierdo", "right" to "Costado derecho",
            "interior" to "Interior", "engine" to "Motor", "dashboard" to "Tablero",
        )
        private const val PROFILE_ITEMS = 6
        private val LEVELS = listOf(
            Level("unverified", "Sin distintivo", "#9CA3AF", 0, -1, emptyList()),
            Level("verified", "Taller verificado", "#2563EB", 1, 0, listOf("Perfil visible en Docar", "Recibe servicios de clientes Docar")),
            Level("bronze", "Distintivo Bronce", "#B45309", 2, 3, listOf("Mayor prioridad en búsquedas", "Insignia Bronce en el perfil")),
            Level("silver", "Distintivo Plata", "#64748B", 3, 10, listOf("Prioridad alta en búsquedas", "Insignia Plata en el perfil", "Recomendación en tu zona")),
            Level("gold", "Distintivo Oro", "#CA8A04", 4, 25, listOf("Máxima prioridad en búsquedas", "Insignia Oro en el perfil", "Promoción destacada en Docar")),
        )
    }
}
