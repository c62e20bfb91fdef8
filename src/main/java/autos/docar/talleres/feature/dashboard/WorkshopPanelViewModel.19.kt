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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Excerpt: this file shows part of WorkshopPanelViewModel. It covers opening the
// zone gallery (loading evidence previews), clearing it, and queueing one evidence item.
// Members used here that are declared elsewhere in the class:
//   fun queueEvidenceBatch(uris: List<Uri>, serviceId: Long, customerServiceId: Long, title: String, description: String, evidenceType: String, vehicleZone: String)
class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore: SecureTokenStore
    internal val _state: MutableStateFlow<WorkshopPanelUiState>
    private val state: StateFlow<WorkshopPanelUiState>
    private val api = ApiClient.service

    fun openZoneGallery(zoneLabel: String, evidences: List<WorkshopEvidenceData>) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(zoneEvidenceError = "La sesión ya no está disponible.") }
            return
        }
        // An empty list returns without touching state, so no gallery or loading flag is shown.
        if (evidences.isEmpty()) return
        viewModelScope.launch {
            // The previous gallery and error are cleared before loading so stale results never
            // show during the fetch.
            _state.update {
                it.copy(
                    isLoadingZoneEvidence = true,
                    zoneEvidenceGallery = null,
                    zoneEvidenceError = null
                )
            }
            val previewDir = File(getApplication<Application>().cacheDir, "evidence-zone-previews").apply { mkdirs() }
            // Previews download one after another in id order. Every evidence still gets a gallery
            // item, with a null file when its download fails.
            val items = evidences.sortedBy { it.id }.map { evidence ->
                val file = try {
                    val response = api.workshopEvidencePreview(
                        "Bearer $token",
                        UUID.randomUUID().toString(),
                        evidence.id
                    )
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // Store the downloaded preview in the cache directory and hand back the file.
                        withContext(Dispatchers.IO) {
                            body.use { source ->
                                File(previewDir, "evidence-${evidence.id}").also { target ->
                                    target.outputStream().use { output -> source.byteStream().copyTo(output) }
                                }
                            }
                        }
                    } else {
                        // An unused body is closed so its connection is released.
                        body?.close()
                        null
                    }
                } catch (e: Exception) {
                    // Rethrowing cancellation lets the coroutine stop when the scope is cancelled.
                    // Any other failure only leaves this item without a preview file.
                    if (e is CancellationException) throw e
                    null
                }
                WorkshopZoneEvidenceGalleryItem(evidence, file)
            }
            _state.update {
                it.copy(
                    isLoadingZoneEvidence = false,
                    zoneEvidenceGallery = WorkshopZoneEvidenceGallery(zoneLabel, items)
                )
            }
        }
    }

    /**
     * zoneEvidenceError is left as it is. A load already launched still publishes its gallery when
     * it finishes.
     */
    fun clearZoneGallery() {
        _state.update {
            it.copy(
                isLoadingZoneEvidence = false,
                zoneEvidenceGallery = null
            )
        }
    }

    fun queueEvidence(
        uri: Uri,
        serviceId: Long,
        customerServiceId: Long,
        title: String,
        description: String,
        evidenceType: String,
        vehicleZone: String
    ) {
        // A single item goes through the batch path as a one-element list.
        queueEvidenceBatch(
            uris = listOf(uri),
            serviceId = serviceId,
            customerServiceId = customerServiceId,
            title = title,
            description = description,
            evidenceType = evidenceType,
            vehicleZone = vehicleZone
        )
    }

}
