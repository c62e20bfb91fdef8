/*
 * Drives a workshop service-history screen: it loads a paged report, opens one service's detail
 * with evidence previews, downloads a PDF dossier, and archives or unarchives a quote. All screen
 * state lives in one MutableStateFlow that each step changes through copy, so the UI only observes
 * `state`. Each operation keeps its own Job, and restarting a load, detail, preview or dossier
 * cancels the previous one. Network calls read the token from SecureTokenStore on each use and
 * send it as a Bearer header. A successful archive reloads the list and, if that service's detail
 * is open, opens it again.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopQuoteArchiveRequest
import autos.docar.talleres.core.network.WorkshopReportQuery
import autos.docar.talleres.core.network.WorkshopReportRow
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WorkshopReportsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Public so other code can reach the same service instance from ApiClient.historyService.
     */
    val api: DocarApiService = ApiClient.historyService
    private val tokenStore = SecureTokenStore(application)
    /**
     * The only writable state; every method changes it with update/copy so concurrent coroutines
     * do not lose each other's fields.
     */
    private val mutable = MutableStateFlow(WorkshopReportsState())
    val state: StateFlow<WorkshopReportsState> = mutable.asStateFlow()
    /**
     * One Job per concern, so cancelling the list load never touches an open detail, preview,
     * dossier or archive call.
     */
    private var request: Job? = null
    private var detailRequest: Job? = null
    private var previewRequest: Job? = null
    private var dossierRequest: Job? = null
    private var archiveRequest: Job? = null
    /**
     * Keyed by "quoteId:archived", for example "42:true", so a retry of the same change reuses its
     * request and requestUuid; entries leave on success for that quote or on clear().
     */
    private val pendingArchives = mutableMapOf<String, WorkshopQuoteArchiveRequest>()

    /**
     * Resets to an empty state and drops pending archive requests, so a retry after clear() gets a
     * new requestUuid.
     */
    fun clear() {
        request?.cancel(); detailRequest?.cancel()
        previewRequest?.cancel(); dossierRequest?.cancel()
        archiveRequest?.cancel(); pendingArchives.clear()
        mutable.value = WorkshopReportsState()
    }

    /**
     * With more=false, loads from offset 0 and replaces the list; with more=true, appends the next
     * page using the stored page's nextOffset and snapshot, for example nextOffset 20 sends
     * offset=20 plus the same snapshot.
     */
    fun load(query: WorkshopReportQuery = mutable.value.query, more: Boolean = false) {
        val current = if (more) mutable.value.page else null
        // Appending is ignored when there is no page yet, the server reports no more rows, or a
        // load is already running.
        if (more && (current == null || !current.hasMore || mutable.value.loading)) return
        val parameters =
            try {
                query.parameters().toMutableMap().apply {
                    this["offset"] = (current?.nextOffset ?: 0).toString()
                    current?.let { this["snapshot"] = it.snapshot }
                }
            } catch (e: Exception) {
                mutable.update { it.copy(error = "Selecciona un rango de fechas válido.") }
                return
            }
        // A fresh load cancels any running load, including an append in progress.
        request?.cancel()
        // page = current clears the list on a fresh load but keeps it while appending; thumbnails
        // are reset only on a fresh load.
        mutable.update {
            it.copy(
                query = query,
                page = current,
                loading = true,
                error = null,
                thumbnails = if (more) it.thumbnails else emptyMap(),
            )
        }
        request = viewModelScope.launch {
            try {
                val token = tokenStore.read() ?: error("La sesión terminó. Ingresa nuevamente.")
                val bearer = "Bearer $token"
                // Each call, including the retry below, gets a new UUID as its second argument.
                var response = api.workshopServiceReport(bearer, UUID.randomUUID().toString(), parameters)
                // Gateway errors get one retry
                if (response.code() in setOf(502, 503, 504)) {
                    // The error body is closed before the single retry so the first response's
                    // resources are released.
                    response.errorBody()?.close()
                    response = api.workshopServiceReport(bearer, UUID.randomUUID().toString(), parameters)
                }
                val body = response.body()
                // A missing body or data field fails first; a 404 gets its own message about the
                // server needing an update.
                val page = body?.data ?: error(
                        when {
                            response.code() == 404 -> "El servidor requiere la actualización de Historial. No se mostrarán totales incompletos."
                            else -> "No se pudo consultar el historial. Revisa tu conexión y vuelve a intentar."
                        },
                    )
                // Data alone is not enough: the HTTP status must be successful and the body's
                // success flag must be exactly true.
                if (!response.isSuccessful || body?.success != true) {
                    error(
                        when {
                            response.code() == 404 -> "El servidor requiere la actualización de Historial. No se mostrarán totales incompletos."
                            else -> "No se pudo consultar el historial. Revisa tu conexión y vuelve a intentar."
                        },
                    )
                }
                // When appending, the new page must report the same total, totals and groups as
                // the stored one; otherwise the data changed between pages and the append is
                // rejected, keeping the existing rows.
                if (current != null && (current.total != page.total || current.totals != page.totals || current.groups != page.groups))
                    error("Los servicios cambiaron durante la consulta. Actualiza el historial para obtener un resultado consistente.")
                val items = if (current == null) page.items else current.items + page.items
                val merged = page.copy(items = items)
                // Duplicate keys after merging mean rows shifted between pages, for example a row
                // returned at the end of page 1 and again at the start of page 2.
                if (merged.items.map { it.key }.distinct().size != merged.items.size)
                    error("Los servicios cambiaron de orden. Actualiza el historial.")
                // The list is published and loading cleared before any thumbnail downloads, which
                // then run one by one in this same coroutine.
                mutable.update { it.copy(page = merged, loading = false, archiveSupported = page.archiveSupported) }
                page.items.forEach { row ->
                    if (row.coverEvidenceId <= 0) return@forEach
                    try {
                        val thumbnail = api.workshopEvidencePreview(bearer, UUID.randomUUID().toString(), row.coverEvidenceId)
                        // use closes the response body whether or not the copy succeeds.
                        thumbnail.body()?.use { body ->
                            if (thumbnail.isSuccessful) {
                                // The file is written on the IO dispatcher as "<row key>-<cover
                                // id>.jpg" under cacheDir/report-previews; an existing file with
                                // that name is overwritten.
                                val file = withContext(Dispatchers.IO) {
                                    val cache = File(getApplication<Application>().cacheDir, "report-previews")
                                    cache.mkdirs()
                                    File(cache, "${row.key}-${row.coverEvidenceId}.jpg").also { file ->
                                        file.outputStream().use { output -> body.byteStream().use { it.copyTo(output) } }
                                    }
                                }
                                mutable.update { it.copy(thumbnails = it.thumbnails + (row.key to file)) }
                            }
                        }
                    } catch (failure: Exception) {
                        // A failed thumbnail is skipped so the rest still load; cancellation is
                        // rethrown so cancelling the load stops the loop.
                        if (failure is CancellationException) throw failure
                    }
                }
            } catch (error: Exception) {
                // Cancellation must propagate so request?.cancel() actually ends this coroutine
                // instead of writing an error.
                if (error is CancellationException) throw error
                val message = error.message ?: "No se pudo consultar el historial."
                mutable.update { it.copy(loading = false, error = message) }
            }
        }
    }

    /**
     * Shows the row right away with detail cleared and loading set, then fetches the full detail
     * by the row's origin and id.
     */
    fun open(row: WorkshopReportRow) {
        detailRequest?.cancel(); previewRequest?.cancel()
        mutable.update {
            it.copy(selected = row, detail = null, detailLoading = true, detailError = null,
                evidenceThumbnails = emptyMap(), evidencePreviewsLoading = false,
                evidencePreviewFailures = emptySet())
        }
        detailRequest = viewModelScope.launch {
            try {
                val token = tokenStore.read() ?: error("La sesión terminó.")
                val response = api.workshopServiceReportDetail("Bearer $token", UUID.randomUUID().toString(), row.origin, row.id)
                val body = response.body()
                val detail = body?.data ?: error("No se pudo abrir el servicio. Revisa la conexión y el acceso de tu taller.")
                if (!response.isSuccessful || body?.success != true)
                    error("No se pudo abrir el servicio. Revisa la conexión y el acceso de tu taller.")
                // Evidences are passed through reportServiceEvidences, scoped to this row's id and
                // origin, before the detail is stored.
                val scopedEvidence = detail.copy(evidences = reportServiceEvidences(EvidenceServiceScope(row.id, row.origin), detail.evidences))
                val quotation = scopedEvidence.customerService?.quotation
                mutable.update {
                    // Quotation fields from the detail replace the row's. The row's own values are
                    // kept when the detail has no quotation. detailLoading is true only while this
                    // request runs.
                    it.copy(selected = row.copy(
                        quotationId = quotation?.id ?: row.quotationId,
                        quotationArchived = quotation?.archived ?: row.quotationArchived,
                        canArchiveQuote = quotation?.archiveSupported ?: row.canArchiveQuote), detail = scopedEvidence, detailLoading = false)
                }
                // Called only after selected and detail are in state, because loadEvidencePreviews
                // reads both from there.
                loadEvidencePreviews()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val message = error.message ?: "No se pudo abrir el servicio."
                mutable.update { it.copy(detailLoading = false, detailError = message) }
            }
        }
    }

    /**
     * Cancels the detail and preview jobs first so a late response cannot repopulate the closed
     * detail.
     */
    fun closeDetail() {
        detailRequest?.cancel(); previewRequest?.cancel()
        mutable.update {
            it.copy(selected = null, detail = null, detailLoading = false, detailError = null,
                evidenceThumbnails = emptyMap(), evidencePreviewsLoading = false,
                evidencePreviewFailures = emptySet())
        }
    }

    /**
     * Returns without changing state if no detail is open or no token is stored.
     */
    fun loadEvidencePreviews() {
        val row = mutable.value.selected ?: return
        val detail = mutable.value.detail ?: return
        val token = tokenStore.read() ?: return
        previewRequest?.cancel()
        // Keeps media evidences only, takes one cover per evidence group and skips ids that
        // already have a thumbnail, so a second call retries only the missing or failed ones.
        val covers = detail.evidences.filter(::isMediaEvidence).groupBy(::workshopEvidenceGroupKey)
            .values.mapNotNull(::workshopEvidenceGroupCover)
            .filter { it.id !in mutable.value.evidenceThumbnails }
        // Earlier failures are cleared because the covers being retried are downloaded again.
        mutable.update { it.copy(evidencePreviewsLoading = true, evidencePreviewFailures = emptySet()) }
        previewRequest = viewModelScope.launch {
            try {
                // Each result is applied only while the same row key is still selected, so a late
                // download for a previously opened service is dropped; a null file is recorded as
                // a failure for that id.
                loadReportEvidencePreviews(
                    directory = File(getApplication<Application>().cacheDir, "report-evidence/${row.key}"),
                    evidences = covers,
                    download = { id -> api.workshopEvidencePreview("Bearer $token", UUID.randomUUID().toString(), id) },
                ) { id, file -> mutable.update { if (it.selected?.key == row.key) if (file != null) it.copy(evidenceThumbnails = it.evidenceThumbnails + (id to file)) else it.copy(evidencePreviewFailures = it.evidencePreviewFailures + id) else it } }
            } finally {
                // When the job was cancelled, the flag is left alone; open and closeDetail, which
                // cancel it, set evidencePreviewsLoading themselves.
                if (coroutineContext[Job]?.isActive == true) {
                    mutable.update { if (it.selected?.key == row.key) it.copy(evidencePreviewsLoading = false) else it }
                }
            }
        }
    }

    /**
     * Downloads the PDF for the row's origin and id and stores it as a file for the UI to open.
     */
    fun openDossier(row: WorkshopReportRow) {
        dossierRequest?.cancel()
        mutable.update { it.copy(dossierRow = row, dossierFile = null, dossierLoading = true, dossierError = null) }
        dossierRequest = viewModelScope.launch {
            try {
                val token = tokenStore.read() ?: error("La sesión terminó. Ingresa nuevamente.")
                val response = api.workshopServiceDossierPdf(
                    "Bearer $token",
                    UUID.randomUUID().toString(),
                    row.origin,
                    row.id,
                )
                val body = response.body()
                // Both bodies are closed on failure before the error is raised; 404 means the
                // server lacks dossier support.
                if (!response.isSuccessful || body == null) {
                    body?.close()
                    response.errorBody()?.close()
                    error(
                        if (response.code() == 404)
                            "El servidor requiere la actualización de Expedientes."
                        else
                            "No se pudo generar el expediente completo. Revisa la conexión y el acceso al servicio.",
                    )
                }
                // saveServiceDossier writes the body into cacheDir using the row key.
                val file = saveServiceDossier(getApplication<Application>().cacheDir, row.key, body)
                mutable.update { it.copy(dossierFile = file, dossierLoading = false) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val message = error.message ?: "No se pudo abrir el PDF."
                mutable.update { it.copy(dossierLoading = false, dossierError = message) }
            }
        }
    }

    /**
     * Cancelling first keeps a finishing download from setting dossierFile after the dossier is
     * closed.
     */
    fun closeDossier() {
        dossierRequest?.cancel()
        mutable.update { it.copy(dossierRow = null, dossierFile = null, dossierLoading = false, dossierError = null) }
    }

    fun archiveQuote(row: WorkshopReportRow, archived: Boolean) {
        // Only one archive change runs at a time, and only for rows that allow archiving and have
        // a positive quote id.
        if (mutable.value.archiveBusy || !row.canArchiveQuote || row.quotationId <= 0) return
        val operationKey = "${row.quotationId}:$archived"
        // The same operation reuses its request id so a retry is not applied twice
        val request = pendingArchives.getOrPut(operationKey) {
            // expectedArchived carries the state the row showed when first requested, so the
            // server can check it against the current value.
            WorkshopQuoteArchiveRequest(
                quoteId = row.quotationId,
                archived = archived,
                expectedArchived = row.quotationArchived,
                requestUuid = UUID.randomUUID().toString(),
            )
        }
        mutable.update { it.copy(archiveBusy = true, archiveError = null, archiveNotice = null) }
        archiveRequest = viewModelScope.launch {
            try {
                val token = tokenStore.read() ?: error("La sesión terminó. Ingresa nuevamente.")
                // The stored requestUuid replaces the per-call UUID, so a retried request reaches
                // the server with the same id.
                val response = api.archiveQuotation("Bearer $token", request.requestUuid, row.id, request)
                // If the stored token changed while waiting, another account is active and the
                // result is not applied.
                check(tokenStore.read() == token) { "La cuenta cambió. Abre nuevamente el historial." }
                val body = response.body()
                val result = body?.data
                if (!response.isSuccessful || body?.success != true || result == null) {
                    error(
                        when {
                            response.code() == 404 ->
                                "Actualiza la app y el servidor para usar el archivo de presupuestos."
                            else ->
                                "No se pudo cambiar el archivo. Actualiza el presupuesto y vuelve a intentar."
                        },
                    )
                }
                // The response must name this quote and this service; any mismatch fails the
                // operation.
                check(result.quoteId == row.quotationId && result.serviceId == row.id)
                // Removes every pending request for this quote, in both directions, so a later
                // change starts with a new requestUuid.
                pendingArchives.entries.removeAll { it.value.quoteId == row.quotationId }
                mutable.update {
                    it.copy(
                        archiveBusy = false,
                        archiveNotice = if (result.archived) {
                            "Presupuesto archivado. Lo encontrarás en Archivados."
                        } else {
                            "Presupuesto desarchivado. Vuelve a aparecer en No archivados."
                        },
                    )
                }
                // The selection is read before load(), which leaves `selected` untouched, to
                // decide whether the detail must be refreshed.
                val openedRow = mutable.value.selected
                val detailOpened = openedRow?.key == row.key
                // Reloads from offset 0 with the current query, so the list reflects the new
                // archive state.
                load()
                if (detailOpened) {
                    // Reopens the detail with the archived flag from the server until the fresh
                    // detail replaces it.
                    open(row.copy(quotationArchived = result.archived))
                }
            } catch (error: Exception) {
                // archiveBusy is cleared on every failure so the user can retry; on IOException
                // the pending entry is kept, which is why the message promises no duplicate.
                if (error is CancellationException) throw error
                mutable.update {
                    it.copy(
                        archiveBusy = false,
                        archiveError = when (error) {
                            is IOException -> "No se confirmó la respuesta. Reintenta; la operación no se duplicará."
                            else -> error.message ?: "No se pudo cambiar el archivo del presupuesto."
                        },
                    )
                }
            }
        }
    }

}
