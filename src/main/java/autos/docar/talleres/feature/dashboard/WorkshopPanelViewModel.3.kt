package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopDashboardData
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api: DocarApiService = ApiClient.service
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state

    private suspend fun loadCustomerServiceThumbnails(
        token: String,
        data: WorkshopDashboardData,
    ) {
        val validServiceIds = data.customerServices.map { it.id }.toSet()
        // Drop cached thumbnails of services that are no longer listed.
        _state.update { state ->
            state.copy(
                customerServiceThumbnailFiles = state.customerServiceThumbnailFiles
                    .filterKeys { it in validServiceIds },
            )
        }
        val directory = File(getApplication<Application>().cacheDir, "customer-service-thumbnails")
        directory.mkdirs()
        for (service in data.customerServices) {
            val evidenceId = service.coverEvidenceId
            // Services with no cover evidence (id zero or below) get no thumbnail.
            if (evidenceId <= 0L) continue
            // The name includes the evidence id, so a service whose cover evidence changes gets a
            // new file rather than the old image.
            val file = File(directory, "${service.id}-$evidenceId.jpg")
            // A zero-length file counts as missing, so an empty cached preview is fetched again
            // instead of being shown.
            val thumbnail: File? = if (file.exists() && file.length() > 0L) {
                file
            } else {
                try {
                    val response = api.workshopEvidencePreview(
                        "Bearer $token",
                        UUID.randomUUID().toString(),
                        evidenceId,
                    )
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        null
                    } else {
                        // Only the disk write is moved to the IO dispatcher.
                        withContext(Dispatchers.IO) {
                            // Store the preview in the disk cache.
                            body.byteStream().use { input ->
                                file.outputStream().use { output -> input.copyTo(output) }
                            }
                            file
                        }
                    }
                } catch (e: IOException) {
                    // An I/O failure leaves this service without a thumbnail, and the loop carries
                    // on with the next one.
                    null
                }
            }
            if (thumbnail != null) {
                // State is published per service, so thumbnails appear one by one as they load.
                _state.update { state ->
                    state.copy(
                        customerServiceThumbnailFiles = state.customerServiceThumbnailFiles +
                            (service.id to thumbnail),
                    )
                }
            }
        }
    }
}
