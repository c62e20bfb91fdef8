/*
 * Draws the workshop's service history and, when a row is selected, that service's detail. All
 * data comes from the reports view model's state. Only its functions change that state: load,
 * open, closeDetail, openDossier, closeDossier, archiveQuote and loadEvidencePreviews. Filters are
 * edited in a local draft query, and reports.load(draft) sends it. The draft is rebuilt from
 * state.query whenever a load changes that query. The detail's evidence actions go to the panel
 * view model and its shared panel state rather than to the reports view model.
 */
package autos.docar.talleres.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import autos.docar.talleres.core.network.WorkshopReportQuery
import autos.docar.talleres.core.network.WorkshopReportRow
import autos.docar.talleres.feature.dashboard.EvidenceServiceScope
import autos.docar.talleres.feature.dashboard.WorkshopPanelUiState
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel
import autos.docar.talleres.feature.dashboard.WorkshopReportsState
import autos.docar.talleres.feature.dashboard.WorkshopReportsViewModel
import autos.docar.talleres.feature.dashboard.isMediaEvidence
import autos.docar.talleres.feature.dashboard.workshopEvidenceGroupKey
import autos.docar.talleres.ui.theme.docarPurple
import java.io.File

/**
 * REPORTS: the workshop's service history for a period and filters, page by page, and each
 * service's detail with its evidence, its dossier and the archive of its quotation.
 */
@Composable
internal fun ReportsScreen(reports: WorkshopReportsViewModel, panelState: WorkshopPanelUiState, panel: WorkshopPanelViewModel) {
    val state by reports.state.collectAsStateWithLifecycle()
    // The first visit loads the default query; coming back keeps what was loaded.
    LaunchedEffect(reports) { if (reports.state.value.page == null) reports.load() }
    // The query being edited; it starts over from the one loaded each time a load takes a query.
    var draft by remember(state.query) { mutableStateOf(state.query) }
    // Saveable, unlike draft, so after recreation the filter panel can reopen with draft rebuilt
    // from the loaded query; unsent edits are lost.
    var filtering by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Drawn above both the list and the detail, so an archive result stays visible after
        // leaving either one.
        state.archiveNotice?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        state.archiveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val selected = state.selected
        // Any non-null selection replaces the whole list; the detail's back button calls
        // closeDetail to return.
        if (selected != null) {
            ReportDetail(selected, state, reports, panelState, panel)
        } else {
            Text("Historial de servicios", style = MaterialTheme.typography.titleLarge)
            // Passes no query, so edits still sitting in draft are not sent by this button.
            TextButton(onClick = { reports.load() }, enabled = !state.loading) { Text("Actualizar") }
            // Draft is assigned before load reads it, so the call sees the new period. Example:
            // picking "month" loads at once, while picking "range" only shows the date fields.
            ReportPeriodSelector(draft.period) { period ->
                draft = draft.copy(period = period)
                // A range waits for its two dates.
                if (period != "range") reports.load(draft)
            }
            if (draft.period == "range") {
                // The dates are free text with only a format hint; nothing here checks them before
                // they are sent.
                FormField("Desde (AAAA-MM-DD)", draft.from) { draft = draft.copy(from = it) }
                FormField("Hasta (AAAA-MM-DD)", draft.to) { draft = draft.copy(to = it) }
                Button(onClick = { reports.load(draft) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Consultar rango") }
            }
            // Changing the grouping loads at once, like a period. Reset is enabled only while the
            // loaded query differs from the default one. Reset closes the filter panel and loads
            // the default query, and draft then follows the new state.query.
            ReportFilterActions(
                groupBy = draft.groupBy,
                groups = REPORT_GROUPS,
                onFilter = { filtering = !filtering },
                onGroup = { draft = draft.copy(groupBy = it); reports.load(draft) },
                resetEnabled = state.query != WorkshopReportQuery(),
                onReset = { filtering = false; reports.load(WorkshopReportQuery()) },
            )
            // These choices only change draft; nothing loads until Aplicar filtros, which also
            // closes the panel.
            if (filtering) {
                ReportChoice("Estado", REPORT_STATUSES, draft.status) { draft = draft.copy(status = it) }
                ReportChoice("Fecha de", REPORT_DATE_BASES, draft.dateBasis) { draft = draft.copy(dateBasis = it) }
                // The budget menu puts an "all" option before the shared budget status options.
                ReportChoice("Presupuesto", listOf("all" to "Todos los presupuestos") + BUDGET_STATUS_OPTIONS.map { it.key to it.label }, draft.budgetStatus) { draft = draft.copy(budgetStatus = it) }
                ReportChoice("Visita", REPORT_VISITS, draft.visitKind) { draft = draft.copy(visitKind = it) }
                ReportChoice("Archivo", REPORT_ARCHIVES, draft.archive) { draft = draft.copy(archive = it) }
                FormField("Cliente", draft.customer) { draft = draft.copy(customer = it) }
                FormField("Vehículo, placas o VIN", draft.vehicle) { draft = draft.copy(vehicle = it) }
                Button(onClick = { filtering = false; reports.load(draft) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Aplicar filtros") }
            }
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.page?.let { page ->
                Text("Servicios: ${page.total}", style = MaterialTheme.typography.titleMedium)
                // One line per total; a page can carry several totals, for instance one per
                // currency label the server returns.
                page.totals.forEach { Text("Importe total: ${it.label}") }
                if (page.missingAmountCount > 0) Text("Sin importe: ${page.missingAmountCount}", style = MaterialTheme.typography.bodySmall)
                if (page.items.isEmpty()) Text("No hay servicios con estos filtros.")
                // Each group scans every row on the page, so a row appears under each group whose
                // key equals its groupKey and under none if no key matches. For example, 3 groups
                // and 40 rows make 120 comparisons.
                page.groups.forEach { group ->
                    Text("${group.label} (${group.count})" + group.totals.joinToString("") { " · ${it.label}" }, style = MaterialTheme.typography.titleSmall, color = docarPurple)
                    // The thumbnail is looked up by row.key and may be missing, in which case the
                    // card shows text only.
                    page.items.filter { it.groupKey == group.key }.forEach { row -> ReportRow(row, state.thumbnails[row.key]) { reports.open(row) } }
                }
                // Passes more = true instead of a query, leaving the choice of what to append to
                // the view model.
                if (page.hasMore) OutlinedButton(onClick = { reports.load(more = true) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Cargar más") }
            }
        }
    }
    // Placed outside the scrolling column, so the dossier preview shows over either the list or
    // the detail whenever dossierRow is set. Its retry calls openDossier again with the same row.
    state.dossierRow?.let { row -> ServiceDossierPreview(state, reports::closeDossier) { reports.openDossier(row) } }
}

@Composable
private fun ReportRow(row: WorkshopReportRow, thumbnail: File?, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The decode is remembered per file so recomposition does not read the file again.
            // BitmapFactory.decodeFile returns null for an unreadable file, and then no image is
            // drawn.
            thumbnail?.let { file -> remember(file) { BitmapFactory.decodeFile(file.path) }?.let { Image(it.asImageBitmap(), null, Modifier.size(56.dp)) } }
            Column(Modifier.weight(1f)) {
                Text("${row.reference} · ${row.customer}", style = MaterialTheme.typography.titleSmall)
                Text("${row.vehicle} · ${row.title}")
                Text("${row.stateLabel} · ${row.budgetLabel} · ${row.amountLabel}", style = MaterialTheme.typography.bodySmall)
                // The archive marker is appended to the date line only for archived quotations.
                Text(row.dateLabel + if (row.quotationArchived) " · Presupuesto archivado" else "", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One service of the history: what the row says, its dossier, its quotation's archive, and its
 * evidence, opened, shared and selected through the panel's report functions.
 */
@Composable
private fun ReportDetail(
    row: WorkshopReportRow,
    state: WorkshopReportsState,
    reports: WorkshopReportsViewModel,
    panelState: WorkshopPanelUiState,
    panel: WorkshopPanelViewModel,
) {
    TextButton(onClick = reports::closeDetail) { Text("Volver al historial") }
    Text("${row.reference} · ${row.title}", style = MaterialTheme.typography.titleLarge)
    // Trim drops the trailing space when the plate is empty. For example, "Ana · Sedán " becomes
    // "Ana · Sedán".
    Text("${row.customer} · ${row.vehicle} ${row.plate}".trim())
    Text("${row.stateLabel} · ${row.closureLabel}")
    Text("Presupuesto: ${row.budgetLabel} · ${row.amountLabel}")
    if (state.detailLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    state.detailError?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
        // Retrying reopens the same row, which asks again for its detail.
        TextButton(onClick = { reports.open(row) }) { Text("Reintentar") }
    }
    Button(onClick = { reports.openDossier(row) }, modifier = Modifier.fillMaxWidth()) { Text("Ver expediente") }
    // Shown only when the row allows archiving and has a positive quotation id. The button asks
    // for the opposite of the current archived flag and is disabled while an archive call runs.
    if (row.canArchiveQuote && row.quotationId > 0) {
        OutlinedButton(onClick = { reports.archiveQuote(row, !row.quotationArchived) }, enabled = !state.archiveBusy, modifier = Modifier.fillMaxWidth()) {
            Text(if (row.quotationArchived) "Desarchivar presupuesto" else "Archivar presupuesto")
        }
    }
    // Everything below needs the loaded detail; until it arrives, the composable returns after the
    // header and buttons.
    val detail = state.detail ?: return
    ServiceDatesCard(detail.customerService?.serviceDates)
    // Every evidence call to the panel carries this scope, built from the row's id and origin.
    val scope = EvidenceServiceScope(row.id, row.origin)
    val evidences = detail.evidences
    Text("Evidencias (${evidences.size})", style = MaterialTheme.typography.titleMedium)
    if (state.evidencePreviewsLoading) Text("Cargando vistas previas…", style = MaterialTheme.typography.bodySmall)
    if (state.evidencePreviewFailures.isNotEmpty()) TextButton(onClick = reports::loadEvidencePreviews) { Text("Reintentar vistas previas") }
    // The panel's error shows here because opening, sharing and selecting evidence go through the
    // panel view model.
    panelState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val (media, documents) = evidences.partition(::isMediaEvidence)
    // groupBy keeps groups in order of first appearance, and chunked(3) lays them out three per
    // row. For example, 7 groups make rows of 3, 3 and 1. Open and share pass the full evidence
    // list, not only the media.
    media.groupBy(::workshopEvidenceGroupKey).values.chunked(3).forEach { groups ->
        EvidenceGalleryRow(groups, state.evidenceThumbnails, { panel.openReportEvidence(scope, it, evidences) }, { panel.shareReportEvidence(scope, it, evidences) })
    }
    // Non-media evidence is listed one item at a time and can only be opened, not shared.
    documents.forEach { EvidenceItem(it) { evidence -> panel.openReportEvidence(scope, evidence, evidences) } }
    // Offered only when at least one media item has an image MIME type. The bulk selection still
    // receives every evidence and the loaded thumbnails.
    if (media.any { it.mimeType.startsWith("image/") }) {
        TextButton(onClick = { panel.openReportBulkEvidence(scope, evidences, state.evidenceThumbnails) }) { Text("Seleccionar fotos") }
    }
    // The panel's own evidence dialogs and sheets, driven by panelState, are composed inside the
    // detail.
    EvidencePanels(panelState, panel)
}

@Composable
private fun ReportChoice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // The button shows the selected key's name, or the raw key when no option matches. For
            // example, an unknown status "x" reads "Estado: x".
            Text("$label: ${options.firstOrNull { it.first == selected }?.second ?: selected}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an option reports its key and closes the menu; the menu state belongs to
            // each ReportChoice separately.
            options.forEach { (key, name) -> DropdownMenuItem(text = { Text(name) }, onClick = { onSelect(key); open = false }) }
        }
    }
}

/** The values WorkshopReportQuery sends for each filter, with what the screen calls them. */
private val REPORT_GROUPS = listOf("month" to "Por mes", "day" to "Por día", "state" to "Por estado")
/**
 * Keys are what draft stores and sends; labels are only shown. Menu order follows list order.
 */
private val REPORT_STATUSES = listOf("finished" to "Entregados", "active" to "En taller", "all" to "Todos los estados")
private val REPORT_DATE_BASES = listOf("closed" to "Entrega", "created" to "Ingreso")
private val REPORT_VISITS = listOf("all" to "Todas las visitas", "normal" to "Normales", "warranty" to "Reingresos por garantía")
private val REPORT_ARCHIVES = listOf("unarchived" to "No archivados", "archived" to "Archivados", "all" to "Archivados y no archivados")
