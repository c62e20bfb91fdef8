/*
 * Draws the workshop panel's CLIENTS tab from WorkshopPanelUiState and sends every user action to
 * WorkshopPanelViewModel. Locally it keeps only navigation flags and form drafts. ClientsScreen
 * chooses between the intake form, one service's detail and the list. The detail can replace
 * itself with the vehicle history or an edit form, and it can open customer and billing dialogs,
 * the quotation editor and the evidence section. Evidence moves in one direction: picked or
 * photographed files go to QueueEvidenceBatch. Viewers, share sheets, zone galleries and bulk
 * selection appear only while the panel's state holds them, and each one closes through a clearing
 * call on the view model.
 */
package autos.docar.talleres.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import autos.docar.talleres.core.network.VehicleLookup
import autos.docar.talleres.core.network.WorkshopCustomerServiceData
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.core.network.WorkshopServiceData
import androidx.core.content.FileProvider
import autos.docar.talleres.feature.dashboard.EvidenceShare
import autos.docar.talleres.feature.dashboard.VehicleHistoryRepository
import autos.docar.talleres.feature.dashboard.WorkshopPanelUiState
import autos.docar.talleres.feature.dashboard.WorkshopEvidenceManager
import autos.docar.talleres.feature.dashboard.WorkshopEvidenceOpen
import autos.docar.talleres.feature.dashboard.isPdfAttachment
import autos.docar.talleres.feature.dashboard.CustomerRepository
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import autos.docar.talleres.feature.dashboard.workshopEvidenceGroupKey
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * CLIENTS: the workshop's services, the intake of a new one and the detail of each, and the
 * services that Docar's customers ordered, with their actions.
 */
@Composable
internal fun ClientsScreen(state: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    // Both flags are saveable, so the open form or detail survives rotation. intake is tested
    // first in the when below, so it wins over an open detail.
    var intake by rememberSaveable { mutableStateOf(false) }
    // A null id, or an id no longer present in the list, shows the list.
    var detailId by rememberSaveable { mutableStateOf<Long?>(null) }
    // A new service seeded from a service's vehicle history (VehicleHistoryScreen).
    var seed by remember { mutableStateOf<WorkshopCustomerServiceRequest?>(null) }
    // When the panel has no data yet, the list is empty and the header shows a total of 0.
    val services = state.data?.customerServices.orEmpty()
    val scroll = rememberScrollState()
    // The messages and the pending registration sit at the top: one that appears is scrolled into
    // view, wherever the user acted.
    val notices = listOf(state.errorMessage, state.confirmationMessage, state.pendingRegistration, state.registrationStorageError)
    // The key list is compared by value, so the effect reruns whenever any of the four notices
    // changes. It scrolls to the top only if at least one notice is present; clearing all four
    // leaves the scroll position where it is.
    LaunchedEffect(notices) { if (notices.any { it != null }) scroll.animateScrollTo(0) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.confirmationMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        if (state.pendingRegistration != null || state.registrationStorageError != null) {
            // On a successful retry, the callback also closes the intake form, just as a direct
            // registration does.
            PendingRegistrationPanel(
                pending = state.pendingRegistration,
                busy = state.creatingCustomerService,
                storageError = state.registrationStorageError,
                onCheck = { panel.retryCustomerServiceRegistration { intake = false } },
            )
        }
        // The detail is looked up again on every composition. If a refresh removes the service,
        // detail becomes null and the list shows, even though detailId still holds the old id.
        val detail = services.firstOrNull { it.id == detailId }
        when {
            // seed is passed as initial. A service started from a past visit therefore opens
            // prefilled and without the plates/VIN lookup, while a fresh one (seed null) shows the
            // lookup.
            intake -> ServiceForm(
                title = "Registrar servicio",
                initial = seed,
                state = state,
                busy = state.creatingCustomerService,
                action = "Registrar",
                onSubmit = { request -> panel.createCustomerService(request) { intake = false } },
                onBack = { intake = false },
            )
            // onSeed runs in this order: store the request, close the detail, then open intake.
            // The next composition then takes the intake branch with that request as the form's
            // initial value.
            detail != null -> ServiceDetail(detail, state, panel, onBack = { detailId = null }, onSeed = { seed = it; detailId = null; intake = true })
            else -> {
                ServiceCountHeader(
                    title = "Servicios",
                    subtitle = "Vehículos recibidos por el taller",
                    total = services.size,
                    countLabel = "servicios",
                    countDescription = "Servicios del taller",
                    color = WorkshopDestination.CLIENTS.color,
                    tag = "clients_header",
                ) {
                    // seed is cleared first, so a manual registration never reuses the last
                    // history seed. ServiceForm's draft is remembered per initial value, so this
                    // also resets it.
                    TextButton(onClick = { seed = null; intake = true }) { Text("Registrar servicio") }
                }
                services.forEach { service ->
                    Card(Modifier.fillMaxWidth().clickable { detailId = service.id }) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${service.reference} · ${service.customerName}", style = MaterialTheme.typography.titleSmall)
                            Text(service.vehicle)
                            Text("${service.stateLabel} · ${service.budgetStatusLabel}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Orders are a separate list in the panel data. The heading appears only when at
                // least one order exists.
                val orders = state.data?.services.orEmpty()
                if (orders.isNotEmpty()) Text("Pedidos de clientes Docar", style = MaterialTheme.typography.titleMedium)
                orders.forEach { OrderCard(it, state, panel) }
            }
        }
    }
}

/**
 * A service that a Docar customer ordered, headed as the list's cards are, with its lines and
 * total, its latest note and its next actions as the service detail shows them, and a note field
 * when one of the actions needs a note.
 */
@Composable
private fun OrderCard(service: WorkshopServiceData, state: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    // The draft note is keyed by service.id, so each order card keeps its own text.
    var note by rememberSaveable(service.id) { mutableStateOf("") }
    // Only the card whose id the view model is acting on is disabled; other orders stay clickable.
    val busy = state.actingServiceId == service.id
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${service.reference} · ${service.customer}", style = MaterialTheme.typography.titleSmall)
            Text(service.vehicle)
            Text("Estado: ${service.stateLabel}", style = MaterialTheme.typography.bodySmall)
            // Each line shows quantity × unit price, and both prices use the service's own
            // currency through billingMoney.
            service.lines.forEach { Text("${it.product} · ${it.quantity} × ${billingMoney(it.priceUnit, service.currency)}", style = MaterialTheme.typography.bodySmall) }
            Text("Total: ${billingMoney(service.amountTotal, service.currency)}")
            if (service.latestNote.isNotBlank()) Text("Última nota: ${service.latestNote}", style = MaterialTheme.typography.bodySmall)
            // The field appears when at least one action needs a note, but whatever note is typed
            // is passed to whichever action is pressed.
            if (service.nextActions.any { it.noteRequired }) {
                OutlinedTextField(note, { note = it }, label = { Text("Nota para ${service.reference}") }, modifier = Modifier.fillMaxWidth())
            }
            // The lambda given to updateService empties the note when the view model calls it.
            service.nextActions.forEach { action ->
                Button(onClick = { panel.updateService(service.id, action, note) { note = "" } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(action.label)
                }
            }
        }
    }
}

/**
 * Shows one workshop service with its customer, vehicle, state, budget status, dates and a note
 * for the next state action. Flags saved per service switch the whole detail to the vehicle
 * history or the edit form, where the back button above stays visible. Other flags open the
 * customer and billing dialogs. State and budget buttons are disabled while the view model acts on
 * this service. The quotation editor and the evidence section follow at the bottom.
 */
@Composable
private fun ServiceDetail(service: WorkshopCustomerServiceData, state: WorkshopPanelUiState, panel: WorkshopPanelViewModel, onBack: () -> Unit, onSeed: (WorkshopCustomerServiceRequest) -> Unit) {
    // These drafts and flags are keyed by service.id, so opening another service starts with a
    // blank note and every panel closed.
    var note by rememberSaveable(service.id) { mutableStateOf("") }
    var editing by rememberSaveable(service.id) { mutableStateOf(false) }
    var history by rememberSaveable(service.id) { mutableStateOf(false) }
    var customer by rememberSaveable(service.id) { mutableStateOf(false) }
    var billing by rememberSaveable(service.id) { mutableStateOf(false) }
    val context = LocalContext.current
    val busy = state.actingServiceId == service.id
    TextButton(onClick = onBack) { Text("Volver a servicios") }
    // The history view replaces the rest of the detail. It receives onSeed, so a past visit can
    // start a new intake for the same vehicle.
    if (history) {
        VehicleHistoryScreen(service.id, onSeed) { history = false }
        return
    }
    if (editing) {
        // Saving is tracked by actingCustomerServiceId rather than actingServiceId. The current
        // editRevision is sent along with the edited fields, and the callback closes the form.
        ServiceForm(
            title = "Editar ficha",
            initial = service.editableDetails,
            state = state,
            busy = state.actingCustomerServiceId == service.id,
            action = "Guardar ficha",
            onSubmit = { fields -> panel.editCustomerServiceDetails(service.id, service.editRevision, fields) { editing = false } },
            onBack = { editing = false },
        )
        return
    }
    Text("${service.reference} · ${service.serviceTitle}", style = MaterialTheme.typography.titleLarge)
    Text("${service.customerName} · ${service.customerPhone} · ${service.customerEmail}")
    Text("${service.vehicle} · ${service.vehiclePlate} · ${service.odometer} km")
    Text("Estado: ${service.stateLabel}")
    Text("Presupuesto: ${service.budgetStatusLabel}")
    if (service.latestNote.isNotBlank()) Text("Última nota: ${service.latestNote}", style = MaterialTheme.typography.bodySmall)
    ServiceDatesCard(service.serviceDates)
    OutlinedTextField(note, { note = it }, label = { Text("Nota") }, modifier = Modifier.fillMaxWidth())
    service.nextActions.forEach { action ->
        Button(onClick = { panel.updateCustomerService(service.id, action, note) { note = "" } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(action.label)
        }
    }
    Text("Estado del presupuesto", style = MaterialTheme.typography.titleSmall)
    // The button for the current budget status is disabled, so only a different status can be
    // sent.
    BUDGET_STATUS_OPTIONS.forEach { option ->
        OutlinedButton(onClick = { panel.updateCustomerServiceBudgetStatus(service.id, option.key) }, enabled = !busy && service.budgetStatus != option.key, colors = ButtonDefaults.outlinedButtonColors(containerColor = option.surface, contentColor = option.color)) { Icon(option.icon, null, Modifier.padding(end = 8.dp)); Text(option.label) }
    }
    if (service.canEditDetails) OutlinedButton(onClick = { editing = true }) { Text("Editar ficha") }
    if (service.vehicleHistoryEnabled) OutlinedButton(onClick = { history = true }) { Text("Historial del vehículo") }
    OutlinedButton(onClick = { customer = true }) { Text("Cliente del servicio") }
    // The repository is remembered inside the dialog branch, so a new one is created each time the
    // dialog opens. Closing the dialog refreshes the panel so the customer shown here updates.
    if (customer) ServiceCustomerDialog(service.id, remember { CustomerRepository(context) }) { customer = false; panel.refresh() }
    OutlinedButton(onClick = { billing = true }) { Text("Facturación del servicio") }
    if (billing) BillingDialog(service.id) { billing = false }
    QuotationEditor(service, state, panel)
    ServiceEvidence(service, state, panel)
}

/**
 * The service's evidence: what is uploaded, and files added from the device with a title,
 * description and vehicle zone, which the view model queues encrypted and then uploads.
 */
@Composable
private fun ServiceEvidence(service: WorkshopCustomerServiceData, state: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    // The title, description and zone are read when a picker or camera result arrives, not when
    // the button is pressed. Whatever is typed at that moment applies to every file of the batch.
    var title by rememberSaveable(service.id) { mutableStateOf("") }
    var description by rememberSaveable(service.id) { mutableStateOf("") }
    var zone by rememberSaveable(service.id) { mutableStateOf("") }
    // A single QueueEvidenceBatch instance is kept for as long as the same view model is used.
    val queue = remember(panel) { QueueEvidenceBatch(panel) }
    val context = LocalContext.current
    // Cancelling the picker returns an empty list, and nothing is queued. Every picked file goes
    // in one call with the same service id and texts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) queue(uris, 0L, service.id, title, description, "photo", zone)
    }
    // The camera writes the photo into a cache file the app shares with it through FileProvider.
    var photo by remember { mutableStateOf<CameraPhoto?>(null) }
    // TakePicture reports false when no photo was saved. The length check also skips a file the
    // camera left empty.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        photo?.let { if (taken && it.file.length() > 0L) queue(listOf(it.uri), 0L, service.id, title, description, "photo", zone) }
    }
    Text("Evidencias (${service.evidenceCount})", style = MaterialTheme.typography.titleMedium)
    EvidencePanels(state, panel)
    // The panel's evidence list covers every service, so it is narrowed here to this one.
    val evidences = state.data?.evidences.orEmpty().filter { it.customerServiceId == service.id }
    // Images and videos are shown by group, as the code groups them; other files are listed.
    val (media, documents) = evidences.partition { it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/") }
    // groupBy keeps groups in the order their first item appears, and chunked(3) lays them out
    // three per row. For example, seven groups give rows of 3, 3 and 1.
    media.groupBy(::workshopEvidenceGroupKey).values.chunked(3).forEach { row ->
        EvidenceGalleryRow(row, state.evidenceGroupThumbnailFiles, panel::openEvidenceManager, panel::shareEvidenceGroup)
    }
    // Documents such as PDFs and Word files are listed one by one instead of in the gallery.
    documents.forEach { EvidenceItem(it, panel::openEvidenceManager) }
    // The vehicle's zones that hold photos, each opening its own gallery.
    media.filter { !it.vehicleZone.isNullOrBlank() }.groupBy { it.vehicleZoneLabel ?: it.vehicleZone.orEmpty() }.forEach { (zone, photos) ->
        TextButton(onClick = { panel.openZoneGallery(zone, photos) }) { Text("Zona $zone (${photos.size})") }
    }
    // Bulk selection is offered only when the service has at least one image or video.
    if (media.isNotEmpty()) TextButton(onClick = { panel.openBulkEvidence(service.id) }) { Text("Seleccionar fotos") }
    // The card shows whatever zone gallery the panel holds open, together with each item's preview
    // file, until clearZoneGallery removes it.
    state.zoneGallery?.let { gallery ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Zona ${gallery.zoneLabel}", style = MaterialTheme.typography.titleSmall)
                gallery.items.forEach { item ->
                    EvidenceThumbnail(item.evidence, item.previewFile)
                    Text(item.evidence.title, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = panel::clearZoneGallery) { Text("Cerrar zona") }
            }
        }
    }
    FormField("Título de la evidencia", title) { title = it }
    FormField("Descripción de la evidencia", description) { description = it }
    FormField("Zona del vehículo", zone) { zone = it }
    // Both capture buttons are disabled while the view model reports an upload in progress.
    OutlinedButton(onClick = { picker.launch(EVIDENCE_TYPES) }, enabled = !state.uploadingEvidence, modifier = Modifier.fillMaxWidth()) {
        Text("Agregar archivos")
    }
    // Each press creates a new uniquely named JPEG under cache/camera, and mkdirs creates the
    // folder on first use. getUriForFile throws IllegalArgumentException if no FileProvider with
    // this authority covers that path.
    OutlinedButton(onClick = {
        val file = File(context.cacheDir, "camera/${UUID.randomUUID()}.jpg").apply { parentFile?.mkdirs() }
        val next = CameraPhoto(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), file)
        photo = next
        camera.launch(next.uri)
    }, enabled = !state.uploadingEvidence, modifier = Modifier.fillMaxWidth()) {
        Text("Tomar foto")
    }
}

/**
 * What the panel holds open over a service's evidence, in CLIENTS and REPORTS alike: a prepared
 * share, the group being managed, the opened file and the bulk selection of photos.
 */
@Composable
internal fun EvidencePanels(state: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    // Each overlay appears only while its field in the state is non-null, and it closes through
    // the matching clear or close call.
    val context = LocalContext.current
    state.evidenceShare?.let { share ->
        // A prepared group goes to the share sheet once, as content URIs the receiver may read.
        LaunchedEffect(share) {
            // clearEvidenceShare runs right after the chooser starts. Without it, the same share
            // would stay in the state while the effect has already run.
            context.startActivity(Intent.createChooser(evidenceShareIntent(context, share), "Compartir evidencias"))
            panel.clearEvidenceShare()
        }
    }
    // managingEvidence disables the manager's save and trash buttons while the view model works on
    // them.
    state.evidenceManager?.let { EvidenceManager(it, state.managingEvidence, panel) }
    state.evidenceOpen?.let {
        // A PDF gets its own preview; any other file type goes to EvidenceViewer, and both close
        // through clearEvidenceOpen.
        if (isPdfAttachment(it.evidence)) PdfAttachmentPreview(it, panel::clearEvidenceOpen) else EvidenceViewer(it, panel::clearEvidenceOpen)
    }
    // Sharing keeps only the bulk photos whose ids were selected. Processing runs only when a
    // folder was chosen, and a null folder does nothing.
    state.bulkEvidence?.let { bulk ->
        BulkEvidenceScreen(
            bulk,
            panel::closeBulkEvidence,
            { ids -> panel.shareEvidenceFiles(bulk.photos.filter { it.id in ids }) },
            { ids, folder -> folder?.let { panel.processBulkEvidence(ids, it) } },
            panel::cancelBulkEvidence,
        )
    }
}

/**
 * The open evidence group: each item's name and text to edit, or to send to the trash.
 */
@Composable
private fun EvidenceManager(manager: WorkshopEvidenceManager, busy: Boolean, panel: WorkshopPanelViewModel) {
    // Lists every item of the open group; closing goes through clearEvidenceManager.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            manager.items.forEach { item ->
                val evidence = item.evidence
                // The draft name drops only the last extension: "motor.frente.jpg" becomes
                // "motor.frente", and a name without a dot stays whole. Both drafts are keyed by
                // evidence id.
                var stem by rememberSaveable(evidence.id) { mutableStateOf(evidence.filename.substringBeforeLast('.')) }
                var text by rememberSaveable(evidence.id) { mutableStateOf(evidence.description) }
                EvidenceThumbnail(evidence, item.previewFile)
                Text(evidence.filename, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { panel.openEvidence(evidence) }) { Text("Abrir ${evidence.filename}") }
                // A read-only group can still be opened item by item, but it shows no edit or
                // trash controls.
                if (!manager.readOnly) {
                    FormField("Nombre del archivo", stem) { stem = it }
                    FormField("Texto de la evidencia", text) { text = it }
                    TextButton(onClick = { panel.updateEvidenceCaption(evidence.id, stem, text) }, enabled = !busy) { Text("Guardar nombre y texto") }
                    // Each button trashes a single item, passed as a one-element set.
                    TextButton(onClick = { panel.trashEvidences(setOf(evidence.id)) }, enabled = !busy) { Text("Enviar a la papelera") }
                }
            }
            TextButton(onClick = panel::clearEvidenceManager) { Text("Cerrar evidencias") }
        }
    }
}

/**
 * An opened evidence file other than a PDF, in a dialog over the screen: an image is shown, any other file by its title and name.
 */
@Composable
private fun EvidenceViewer(open: WorkshopEvidenceOpen, onClose: () -> Unit) {
    // Tapping outside the dialog and the close button both call onClose.
    Dialog(onDismissRequest = onClose) { Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(open.evidence.title, style = MaterialTheme.typography.titleSmall)
            // Only image types get a thumbnail; videos and documents show just their title and
            // file name.
            if (open.mimeType.startsWith("image/")) EvidenceThumbnail(open.evidence, open.file)
            Text(open.evidence.filename, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onClose) { Text("Cerrar archivo") }
        }
    } }
}

/**
 * Builds one ACTION_SEND_MULTIPLE intent for the prepared files, each turned into a FileProvider
 * content URI. share.files must not be empty, because uris.first() throws on an empty list.
 */
private fun evidenceShareIntent(context: Context, share: EvidenceShare): Intent {
    val uris = share.files.map { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it.file) }
    return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = share.files.map { it.evidence.mimeType }.distinct().singleOrNull() ?: "*/*"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        // The ClipData carries every URI, starting with the first and adding the rest, so the read
        // grant below covers each file and not just the stream extra.
        clipData = ClipData.newUri(context.contentResolver, "Evidencias del servicio", uris.first()).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        // Without this flag, the receiving app could not open the content URIs.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * The document picker's MIME filter: any image or video, PDF, and Word .doc and .docx files.
 */
private val EVIDENCE_TYPES = arrayOf(
    "image/*",
    "video/*",
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
)

/**
 * The intake form over WorkshopCustomerServiceRequest's fields, with the vehicle catalogs and a
 * lookup by plates or VIN that prefills from an earlier visit.
 */
@Composable
private fun ServiceForm(
    title: String,
    initial: WorkshopCustomerServiceRequest?,
    state: WorkshopPanelUiState,
    busy: Boolean,
    action: String,
    onSubmit: (WorkshopCustomerServiceRequest) -> Unit,
    onBack: () -> Unit,
) {
    // The draft is remembered per initial value, so a new seed or another service's details
    // replace it. Because it is not saveable, the draft does not survive a configuration change.
    var form by remember(initial) { mutableStateOf(initial ?: EMPTY_REQUEST) }
    var query by rememberSaveable { mutableStateOf("") }
    var lookup by remember { mutableStateOf<VehicleLookup?>(null) }
    var lookupError by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val repository = remember { VehicleHistoryRepository(context) }
    val scope = rememberCoroutineScope()
    Text(title, style = MaterialTheme.typography.titleLarge)
    // The plates/VIN lookup appears only for a blank registration; editing and seeded forms start
    // from their own values.
    if (initial == null) {
        OutlinedTextField(query, { query = it }, label = { Text("Placas o VIN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Column {
            // Both buttons search by the trimmed query, with plates = true for the first and false
            // for VIN. They are disabled while a search runs or the query is blank, and
            // lookupVehicle reports progress, error and result through the three setters.
            listOf(true to "Buscar por placas", false to "Buscar por VIN").forEach { (plates, label) ->
                TextButton(enabled = !searching && query.isNotBlank(), onClick = {
                    searching = true
                    lookupError = null
                    scope.launch { lookupVehicle(repository::lookup, plates, query.trim(), { searching = it }, { lookupError = it }, { lookup = it }) }
                }) { Text(label) }
            }
        }
        lookupError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Choosing a visit replaces the whole draft only when newVisit() returns a request. Either
        // way the result list closes.
        lookup?.let { found ->
            if (found.matches.isEmpty()) Text("Sin visitas anteriores de ese vehículo.")
            found.matches.forEach { visit ->
                TextButton(onClick = { visit.newVisit()?.let { form = it }; lookup = null }) {
                    Text("Usar visita ${visit.reference}: ${visit.vehicle} · ${visit.customerName}")
                }
            }
        }
    }
    FormField("Cliente", form.customerName) { form = form.copy(customerName = it) }
    FormField("Correo del cliente", form.customerEmail, KeyboardType.Email) { form = form.copy(customerEmail = it) }
    FormField("Teléfono del cliente", form.customerPhone, KeyboardType.Phone) { form = form.copy(customerPhone = it) }
    // A new brand resets the model id and name. The model list below then shows only that brand's
    // models, with nothing selected.
    CatalogPicker("Marca", state.vehicleBrands.map { it.id to it.name }, form.vehicleBrandId) { id, name ->
        form = form.copy(vehicleBrandId = id, vehicleBrand = name, vehicleModelId = 0L, vehicleModel = "")
    }
    // Models are filtered by the draft's brand id, so with no brand chosen the list is usually
    // empty and the picker disabled.
    CatalogPicker("Modelo", state.vehicleModels.filter { it.brandId == form.vehicleBrandId }.map { it.id to it.name }, form.vehicleModelId) { id, name ->
        form = form.copy(vehicleModelId = id, vehicleModel = name)
    }
    // Years use the numeric year as the option id and are filtered by the chosen model. A
    // vehicleYear of 0 matches no option and shows "Elegir".
    CatalogPicker("Año", state.vehicleYears.filter { it.modelId == form.vehicleModelId }.map { it.year.toLong() to it.name }, form.vehicleYear.toLong()) { year, _ ->
        form = form.copy(vehicleYear = year.toInt())
    }
    FormField("Placas", form.vehiclePlate) { form = form.copy(vehiclePlate = it) }
    FormField("VIN", form.vehicleVin) { form = form.copy(vehicleVin = it) }
    FormField("Número económico", form.vehicleUnitNumber) { form = form.copy(vehicleUnitNumber = it) }
    // Only digits are kept, capped at 7: "12,345" gives 12345, "123456789" gives 1234567, and
    // empty text gives 0, which is shown as a blank field.
    FormField("Kilometraje", if (form.odometer == 0) "" else form.odometer.toString(), KeyboardType.Number) { form = form.copy(odometer = it.filter(Char::isDigit).take(7).toIntOrNull() ?: 0) }
    FormField("Servicio", form.serviceTitle) { form = form.copy(serviceTitle = it) }
    FormField("Solicitud del cliente", form.serviceRequest) { form = form.copy(serviceRequest = it) }
    FormField("Notas internas", form.internalNotes) { form = form.copy(internalNotes = it) }
    FormField("Entrega estimada (AAAA-MM-DD)", form.estimatedDelivery) { form = form.copy(estimatedDelivery = it) }
    // The quotation copy appears only when the draft carries one, as a request seeded from history
    // can; edits are written back into the draft.
    form.initialQuotation?.let { copy -> HistoryQuotationEditor(copy, busy) { form = form.copy(initialQuotation = it) } }
    // The whole draft is submitted; the caller's callback decides when the form closes.
    Button(onClick = { onSubmit(form) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(action) }
    TextButton(onClick = onBack) { Text("Cancelar") }
}

/**
 * Starting values for a blank registration. Fields not named here keep
 * WorkshopCustomerServiceRequest's own defaults.
 */
private val EMPTY_REQUEST = WorkshopCustomerServiceRequest(
    customerName = "", customerEmail = "", customerPhone = "", vehicleBrand = "", vehicleModel = "", vehicleYear = 0,
    vehicleUnitNumber = "", vehiclePlate = "", vehicleVin = "", odometer = 0, serviceTitle = "", serviceRequest = "",
    internalNotes = "", estimatedDelivery = "",
)

/**
 * A single-line outlined field whose keyboard type follows the kind of value, such as email, phone
 * or number.
 */
@Composable
internal fun FormField(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = type), modifier = Modifier.fillMaxWidth())
}

/**
 * A button showing the label and the selected option's name, with a dropdown of the options. When
 * selected matches no option, for example id 0, it shows "Elegir". With no options the button is
 * disabled, and picking an option reports its id and name, then closes the menu.
 */
@Composable
internal fun CatalogPicker(label: String, options: List<Pair<Long, String>>, selected: Long, onSelect: (Long, String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        OutlinedButton(onClick = { open = true }, enabled = options.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${options.firstOrNull { it.first == selected }?.second ?: "Elegir"}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onSelect(id, name); open = false })
            }
        }
    }
}
