package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.security.SecureEvidenceQueueStore
import autos.docar.talleres.core.security.SecurePhotoStore
import autos.docar.talleres.core.security.SecureRegistrationStore
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkshopPanelViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val evidenceStore = SecureEvidenceQueueStore(application)
    private val photoStore = SecurePhotoStore(application)
    private val registrationStore = SecureRegistrationStore(application)
    /**
     * Queued evidence is read synchronously so it shows before any network call completes.
     */
    private val mutableState =
        MutableStateFlow(WorkshopPanelUiState(pendingEvidence = evidenceStore.list()))

    @Volatile
    private var bulkCancelRequested = false
    private var bulkPreviewJob: Job? = null
    private var dashboardRefreshJob: Job? = null
    private var evidenceOpenJob: Job? = null
    private var registrationJob: Job? = null
    private var registrationOwner: String? = null

    val state = mutableState.asStateFlow()

    init {
        loadCatalogs()
        refresh()
    }

    private fun loadCatalogs() {
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.workshopCatalogs(requestId)
                val catalogs = response.body()
                // Any unsuccessful or empty response leaves the current catalogs unchanged.
                if (response.isSuccessful && catalogs?.success == true && catalogs.data != null) {
                    mutableState.update {
                        it.copy(
                            vehicleBrands = catalogs.data.vehicleBrands,
                            vehicleModels = catalogs.data.vehicleModels,
                            vehicleYears = catalogs.data.vehicleYears,
                        )
                    }
                }
            } catch (_: IOException) {
                // Sin conexión se conservan los catálogos actuales.
            }
        }
    }

    fun refresh() {
        // Only one dashboard load runs at a time, so a slower earlier response cannot overwrite a
        // newer one.
        dashboardRefreshJob?.cancel()
        val token = tokenStore.read()
        if (token == null) {
            // Builds a fresh state instead of copying, so earlier dashboard data is dropped;
            // pending evidence is re-read from the store.
            mutableState.value =
                WorkshopPanelUiState(
                    isLoading = false,
                    errorMessage = "La sesión ya no está disponible. Ingresa nuevamente.",
                    pendingEvidence = evidenceStore.list(),
                )
            return
        }
        dashboardRefreshJob =
            viewModelScope.launch {
                val requestId = UUID.randomUUID().toString()
                try {
                    // Clears the previous request id so an old id is never shown beside a new
                    // error.
                    mutableState.update { it.copy(isLoading = true, errorMessage = null, lastRequestId = null) }
                    val response = api.workshopDashboard("Bearer $token", requestId)
                    val envelope = response.body()
                    if (response.isSuccessful && envelope?.success == true && envelope.data != null) {
                        mutableState.update {
                            it.copy(
                                isLoading = false,
                                data = envelope.data,
                            )
                        }
                        // Thumbnails load only after a successful envelope is in state, with the
                        // same token as the dashboard call.
                        loadCustomerServiceThumbnails(token, envelope.data)
                        loadEvidenceGroupThumbnails(token, envelope.data)
                    } else {
                        mutableState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = response.apiMessage(),
                                lastRequestId = envelope?.meta?.requestId ?: requestId,
                            )
                        }
                    }
                } catch (error: Exception) {
                    // Cancelling a superseded refresh surfaces here; rethrowing keeps it from
                    // being reported as a connection or format error on the screen.
                    if (error is CancellationException) throw error
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage =
                                when (error) {
                                    is IOException -> "No hay conexión con Docar. Conservamos la última información disponible."
                                    else -> "Docar recibió información incompatible. Actualiza e intenta nuevamente."
                                },
                            lastRequestId = requestId,
                        )
                    }
                }
            }
    }
}
