package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    /**
     * Written from the caller's thread and polled by the running batch through the lambda, so
     * reads must see the latest value.
     */
    @Volatile
    private var bulkCancelRequested = false

    fun processBulkEvidence(ids: Set<Long>, destination: Uri) {
        val bulk = _state.value.bulkEvidence ?: return
        // Only one bulk run at a time, and none while an evidence share is being prepared or
        // shown.
        if (bulk.busy || _state.value.evidenceShare != null || _state.value.preparingEvidenceShare) return
        val token = tokenStore.read() ?: return
        val selected = if (bulk.fromReport) {
            selectedReportPhotos(bulk, ids)
        } else {
            selectedServicePhotos(_state.value.data?.evidences.orEmpty(), bulk.serviceId, ids)
        }
        // If any requested id no longer matches a photo, the whole batch is refused rather than
        // processing a partial selection.
        if (selected.isEmpty() || selected.size != ids.size) {
            _state.update {
                it.copy(
                    bulkEvidence = it.bulkEvidence?.copy(error = "La selección cambió. Cierra y vuelve a seleccionar las fotos.")
                )
            }
            return
        }
        // Reset before launching so a cancel left over from an earlier run does not stop this one.
        bulkCancelRequested = false
        _state.update { it.copy(bulkEvidence = bulk.copy(busy = true, completed = 0, total = selected.size, cancelled = false, error = null)) }
        viewModelScope.launch {
            val output = processBulkEvidence(api, getApplication<Application>(), token, bulk.serviceId, bulk, selected, destination, { bulkCancelRequested }) { done, total ->
                _state.update { it.copy(bulkEvidence = it.bulkEvidence?.copy(completed = done, total = total)) }
            }
            _state.update {
                it.copy(
                    bulkEvidence = it.bulkEvidence?.copy(
                        busy = false,
                        cancelled = bulkCancelRequested || output.cancelled,
                        completed = output.succeeded,
                        total = output.requested,
                        error = output.summary
                    )
                )
            }
            // Refresh only when at least one photo was actually touched; an immediate cancel
            // leaves the data as it was.
            if (output.examined > 0) refreshAndKeepPanelOpen(bulk.serviceId)
        }
    }

    fun openReportEvidence(scope: EvidenceServiceScope, evidence: WorkshopEvidenceData, serviceEvidences: List<WorkshopEvidenceData>) {
        openReportEvidenceSelection(scope, evidence, serviceEvidences, ::openEvidenceManager) { group ->
            loadEvidenceManager(workshopEvidenceGroupKey(group.first()), group, true)
        }
    }

    fun openEvidenceManager(evidence: WorkshopEvidenceData) {
        val groupUuid = workshopEvidenceGroupKey(evidence)
        val grouped = _state.value.data?.evidences.orEmpty().filter {
            workshopEvidenceGroupKey(it) == groupUuid && it.customerServiceId == evidence.customerServiceId && it.serviceId == evidence.serviceId
        }.ifEmpty { listOf(evidence) }
        loadEvidenceManager(groupUuid, grouped, false)
    }

    private fun loadEvidenceManager(groupUuid: String, grouped: List<WorkshopEvidenceData>, readOnly: Boolean) {
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(error = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // Clears the previous manager so a stale group is not shown while previews load.
            _state.update { it.copy(loadingEvidenceManager = true, evidenceManager = null, error = null) }
            val cacheRoot = File(getApplication<Application>().cacheDir, "evidence-manager-previews").apply { mkdirs() }
            // Sorted by id so the gallery order is stable across loads.
            val items = grouped.sortedBy { it.id }.map { evidence ->
                // Only images and videos get a downloaded preview; a failed download leaves the item without one.
                val preview = if (evidence.mimeType.startsWith("image/") || evidence.mimeType.startsWith("video/")) {
                    try {
                        val traceId = UUID.randomUUID().toString()
                        api.workshopEvidencePreview("Bearer $token", traceId, evidence.id).let { response ->
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                withContext(Dispatchers.IO) { previewFile(cacheRoot, evidence, body) }
                            } else null.also { body?.close() }
                        }
                    } catch (e: Exception) {
                        // Coroutine cancellation must propagate; only other failures degrade to a
                        // missing preview.
                        if (e is CancellationException) throw e
                        null
                    }
                } else null
                WorkshopZoneEvidenceGalleryItem(evidence, preview)
            }
            _state.update {
                it.copy(
                    loadingEvidenceManager = false,
                    evidenceManager = WorkshopEvidenceManager(groupUuid, items, readOnly)
                )
            }
        }
    }

}
