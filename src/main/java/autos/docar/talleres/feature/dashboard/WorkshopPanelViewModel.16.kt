package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WorkshopPanelViewModel(app: Application) : AndroidViewModel(app) {
    internal val api: DocarApiService = ApiClient.service

    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    private var bulkPreviewJob: Job? = null

    private val tokenStore = SecureTokenStore(app)

    @Volatile
    private var bulkCancelRequested = false

    private fun openBulkPhotos(
        scope: EvidenceServiceScope,
        photos: List<WorkshopEvidenceData>,
        previews: Map<Long, File>,
        fromReport: Boolean
    ) {
        // Opening is ignored while a bulk action is busy, and without a stored token nothing
        // opens.
        if (_state.value.bulkEvidence?.busy == true) return
        val token = tokenStore.read() ?: return
        // Stops the previous panel's downloads before the new state replaces it.
        bulkPreviewJob?.cancel()
        _state.update { current ->
            current.copy(
                bulkEvidence = BulkEvidenceState(
                    serviceOrderId = scope.id,
                    scope = scope,
                    photos = photos,
                    // Keep only previews that belong to the photos being shown.
                    previews = previews.filterKeys { id -> photos.any { it.id == id } },
                    fromEvidenceReport = fromReport
                )
            )
        }
        bulkPreviewJob = viewModelScope.launch {
            val directory = File(getApplication<Application>().cacheDir, "evidence-bulk-previews")
            directory.mkdirs()
            try {
                photos.forEach { photo ->
                    if (_state.value.bulkEvidence?.previews?.containsKey(photo.id) == true) return@forEach
                    val file = try {
                        val response = api.workshopEvidencePreview("Bearer $token", UUID.randomUUID().toString(), photo.id)
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            withContext(Dispatchers.IO) { bulkPreviewFile(directory, photo, body) }
                        } else {
                            // Unused bodies are closed so the connection is released.
                            body?.close()
                            response.errorBody()?.close()
                            null
                        }
                    } catch (ce: CancellationException) {
                        // Rethrown so cancelling the job stops the loop instead of being swallowed
                        // as a failed preview by the catch below.
                        throw ce
                    } catch (_: Exception) {
                        // A failed preview leaves that photo without one; the remaining photos are
                        // still tried.
                        null
                    }
                    if (file != null) {
                        _state.update { current ->
                            current.copy(
                                bulkEvidence = current.bulkEvidence
                                    ?.let { bulk ->
                                        if (bulk.scope == scope) {
                                            bulk.copy(previews = bulk.previews + (photo.id to file))
                                        } else {
                                            bulk
                                        }
                                    }
                            )
                        }
                    }
                }
            } finally {
                // A cancelled job (closed or replaced panel) leaves state alone; only a loop that
                // ran to the end clears busy.
                if (isActive) {
                    _state.update { current ->
                        current.copy(
                            bulkEvidence = current.bulkEvidence?.copy(busy = false)
                        )
                    }
                }
            }
        }
    }

    fun closeBulkEvidence() {
        // Closing is refused while busy, so a running bulk action keeps its state.
        if (_state.value.bulkEvidence?.busy == true) return
        bulkPreviewJob?.cancel()
        _state.update { it.copy(bulkEvidence = null) }
    }

    fun cancelBulkEvidence() {
        // Only records the request and marks the state; no job is cancelled here.
        bulkCancelRequested = true
        _state.update { current ->
            current.copy(bulkEvidence = current.bulkEvidence?.copy(canceling = true))
        }
    }
}
