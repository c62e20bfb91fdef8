package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopDashboardData
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    /**
     * Loads the cover thumbnails of the evidence groups, caching them in the app cache
     * and publishing every available file to the UI state.
     */
    private suspend fun loadEvidenceGroupThumbnails(token: String, data: WorkshopDashboardData) {
        val covers = data.evidences.workshopEvidenceThumbnailTargets()
        val ids = covers.map { it.id }.toSet()
        // Drop entries for groups that no longer have a cover before loading, so the UI never
        // shows thumbnails of removed groups.
        _state.update { state ->
            state.copy(evidenceGroupThumbnailFiles = state.evidenceGroupThumbnailFiles.filterKeys { it in ids })
        }
        val dir = File(getApplication<Application>().cacheDir, "evidence-group-thumbnails").apply { mkdirs() }

        covers.forEach { evidence ->
            val cached = File(dir, "${evidence.id}.jpg").takeIf { it.exists() && it.length() > 0L }
            val file = cached ?: try {
                val response = api.workshopEvidencePreview("Bearer $token", UUID.randomUUID().toString(), evidence.id)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val target = File(dir, "${evidence.id}.jpg")
                    withContext(Dispatchers.IO) {
                        body.use { responseBody ->
                            target.outputStream().use { output -> responseBody.byteStream().copyTo(output) }
                        }
                        target
                    }
                } else {
                    // Close an unused error body so its connection is released.
                    body?.close()
                    null
                }
            } catch (error: Exception) {
                // Cancellation must still propagate so the coroutine stops; any other failure only
                // leaves this cover without a thumbnail.
                if (error is CancellationException) throw error
                null
            }
            if (file != null) {
                // Publish each thumbnail as soon as it is ready rather than waiting for all
                // covers.
                _state.update { state -> state.copy(evidenceGroupThumbnailFiles = state.evidenceGroupThumbnailFiles + (evidence.id to file)) }
            }
        }
    }

}
