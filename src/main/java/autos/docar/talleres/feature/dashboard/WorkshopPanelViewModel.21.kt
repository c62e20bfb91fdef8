package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopEvidenceRequest
import autos.docar.talleres.core.security.SecureEvidenceQueueStore
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val evidenceStore = SecureEvidenceQueueStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state

    fun retryPendingEvidence(silent: Boolean = false) {
        // Skips if an earlier pass is still marked as uploading.
        if (_state.value.uploadingEvidence) return
        val token = tokenStore.read() ?: run {
            if (!silent) _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        val pending = evidenceStore.list()
        if (pending.isEmpty()) return
        viewModelScope.launch {
            _state.update {
                it.copy(uploadingEvidence = true, pendingEvidence = pending, errorMessage = if (silent) it.errorMessage else null)
            }
            var sent = 0
            var failure: String? = null
            var failureRequestId: String? = null
            // Items go one at a time in queue order, and the first failure stops the pass, so
            // later items stay queued for the next retry.
            for (item in pending) {
                try {
                    val imageEncoded = withContext(Dispatchers.IO) {
                        encoded(getApplication(), item, EvidenceKind.Image)
                    }
                    val previewEncoded = withContext(Dispatchers.IO) {
                        previewEncoded(getApplication(), item)
                    }
                    val response = api.postWorkshopEvidence(
                        "Bearer $token",
                        item.requestId,
                        WorkshopEvidenceRequest(
                            item.serviceId,
                            item.customerServiceId,
                            item.groupUuid.orEmpty().ifBlank { item.requestId },
                            item.title,
                            item.description,
                            item.filename,
                            item.capturedAt,
                            item.evidenceType,
                            item.vehicleZone.orEmpty(),
                            previewEncoded,
                            imageEncoded
                        )
                    )
                    val body = response.body()
                    // Counts as delivered only when the HTTP call succeeds and the body reports
                    // both success and data.sent as true; a missing body is a failure.
                    if (!response.isSuccessful || body?.success != true || body.data?.sent != true) {
                        failure = apiMessage(response)
                        // The server's request id is preferred; the item's own id is used when the
                        // body has none.
                        failureRequestId = body?.meta?.requestId ?: item.requestId
                        break
                    }
                    // The local file is removed only after the server confirms receipt, so a
                    // failed upload keeps its evidence on the device.
                    withContext(Dispatchers.IO) { deleteEvidenceFile(getApplication(), item) }
                    sent += 1
                } catch (_: IOException) {
                    failure = "Sin conexión. La evidencia sigue cifrada en este dispositivo."
                    failureRequestId = item.requestId
                    break
                } catch (exception: Exception) {
                    failure = exception.message ?: "No fue posible leer la evidencia protegida."
                    failureRequestId = item.requestId
                    break
                }
            }
            // The pending list is re-read from the store rather than derived from the sent count.
            // In silent mode, failures never replace the shown error or request id.
            _state.update {
                it.copy(
                    uploadingEvidence = false,
                    pendingEvidence = evidenceStore.list(),
                    errorMessage = failure.takeUnless { silent } ?: it.errorMessage,
                    requestId = failureRequestId.takeUnless { silent } ?: it.requestId,
                    confirmationMessage = when {
                        sent == 1 -> "Evidencia recibida por Docar."
                        sent > 1 -> "$sent evidencias recibidas por Docar."
                        else -> it.confirmationMessage
                    }
                )
            }
            // Reloads the panel only when at least one item was delivered.
            if (sent > 0) refresh()
        }
    }

}
