package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.security.SecureEvidenceQueueStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val evidenceStore = SecureEvidenceQueueStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state

    fun queueEvidenceBatch(
        uris: List<Uri>,
        serviceId: Long,
        customerServiceId: Long,
        title: String,
        description: String,
        evidenceType: String,
        vehicleZone: String
    ) {
        // Duplicate URIs are dropped so one file is not queued twice. If nothing is left, state is
        // never touched.
        val selectedUris = uris.distinct()
        if (selectedUris.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(isWorking = true, error = null) }
            // One UUID is shared by every file in this call, so the whole batch is stored under
            // the same group.
            val groupPhotoUuid = UUID.randomUUID().toString()
            var imported = 0
            // Only the first failure is reported to the user.
            var firstError: Throwable? = null

            // Files import one at a time, and a failure does not stop the remaining files.
            selectedUris.forEach { uri ->
                runCatching {
                    withContext(Dispatchers.IO) {
                        PendingWorkshopEvidenceImporter.import(
                            context = getApplication<Application>(),
                            sourceUri = uri,
                            store = evidenceStore,
                            groupPhotoUuid = groupPhotoUuid,
                            serviceId = serviceId,
                            customerServiceId = customerServiceId,
                            title = title,
                            description = description,
                            evidenceType = evidenceType,
                            vehicleZone = vehicleZone
                        )
                    }
                }.onSuccess {
                    imported += 1
                }.onFailure {
                    if (firstError == null) {
                        firstError = it
                    }
                }
            }

            if (imported == 0) {
                _state.update {
                    it.copy(
                        isWorking = false,
                        pendingEvidence = evidenceStore.list(),
                        error = firstError?.message ?: "No fue posible preparar la evidencia."
                    )
                }
                return@launch
            }

            // This counts URIs after duplicates were removed.
            val attempted = selectedUris.size
            val message = if (imported == 1) {
                "Evidencia protegida en el dispositivo. Intentaremos enviarla ahora."
            } else {
                "$imported evidencias protegidas en el dispositivo. Intentaremos enviarlas ahora."
            }
            // Set only when some files failed. With 3 attempted and 2 imported it reads "Se
            // conservaron 2 de 3 archivos." plus the first error's text; trim drops the trailing
            // space when that text is null or empty.
            val warning = firstError?.let {
                "Se conservaron $imported de $attempted archivos. ${it.message.orEmpty()}".trim()
            }

            _state.update {
                it.copy(
                    isWorking = false,
                    pendingEvidence = evidenceStore.list(),
                    message = message,
                    error = warning
                )
            }
            // This is reached only when at least one file was imported.
            retryPendingEvidence(silent = true)
        }
    }
}
