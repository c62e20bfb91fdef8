package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.AuthRepository
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class WorkshopPanelViewModel(
    application: Application,
    private val authRepository: AuthRepository = AuthRepository(),
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()
    private val tokenStore = SecureTokenStore(application)
    private var evidenceOpenJob: Job? = null

    /**
     * This resets only evidenceOpen. An in-flight open is left to cancelEvidenceOpen.
     */
    fun clearEvidenceOpen() {
        _state.update {
            it.copy(
                evidenceOpen = null,
            )
        }
    }

    fun cancelEvidenceOpen() {
        // The job may be null or already finished. openingEvidenceId is cleared either way.
        evidenceOpenJob?.cancel()
        _state.update {
            it.copy(
                openingEvidenceId = null,
            )
        }
    }

    fun shareEvidenceGroup(evidence: WorkshopEvidenceData) {
        val group = _state.value.data?.evidences
            .orEmpty()
            .filter {
                // Evidence joins the group only if the group key and both service ids match.
                // Sorting by id keeps the shared file order stable.
                workshopEvidenceGroupKey(it) == workshopEvidenceGroupKey(evidence) &&
                    it.customerServiceId == evidence.customerServiceId &&
                    it.serviceId == evidence.serviceId
            }
            .sortedBy(WorkshopEvidenceData::id)
        shareEvidenceFiles(group)
    }

    fun shareReportEvidence(
        scope: EvidenceServiceScope,
        evidence: WorkshopEvidenceData,
        serviceEvidences: List<WorkshopEvidenceData>,
    ) {
        shareEvidenceFiles(reportEvidenceGroup(scope, evidence, serviceEvidences))
    }

    private fun shareEvidenceFiles(group: List<WorkshopEvidenceData>) {
        val state = _state.value
        // Only one share may be prepared or pending at a time.
        if (state.preparingEvidenceShare || state.evidenceShare != null) return
        // With no stored token or an empty group, this returns without touching state, so no error
        // or spinner appears.
        val token = tokenStore.read() ?: return
        if (group.isEmpty()) return
        // The flag is set before launching, so a second tap is rejected by the guard above even
        // before the download starts.
        _state.update {
            it.copy(
                preparingEvidenceShare = true,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                val share = prepareEvidenceShare(
                    cacheDir = getApplication<Application>().cacheDir,
                    evidences = group,
                ) { evidence ->
                    authRepository.workshopEvidenceShareBytes(token, evidence)
                }
                _state.update {
                    it.copy(
                        preparingEvidenceShare = false,
                        evidenceShare = share,
                    )
                }
            } catch (error: Exception) {
                // Coroutine cancellation arrives as this exception type; it is rethrown so
                // cancelling the scope stops the job instead of showing the connection error.
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        preparingEvidenceShare = false,
                        error = "No se pudo preparar la evidencia completa. Revisa tu conexi\u00f3n e intenta de nuevo.",
                    )
                }
            }
        }
    }

    /**
     * Clearing the share lets shareEvidenceFiles accept a new request again.
     */
    fun clearEvidenceShare() {
        _state.update { it.copy(evidenceShare = null) }
    }

    fun openBulkEvidence(serviceId: Long) {
        val photos = _state.value.data?.evidences
            .orEmpty()
            .filter { it.customerServiceId == serviceId && it.mimeType.startsWith("image/") }
            .distinctBy { it.id }
            .sortedByDescending { it.id }
        openBulkPhotos(
            scope = EvidenceServiceScope(serviceId),
            photos = photos,
            previews = _state.value.evidenceGroupThumbnailFiles,
            fromReport = false,
        )
    }

    fun openReportBulkEvidence(
        scope: EvidenceServiceScope,
        evidences: List<WorkshopEvidenceData>,
        previews: Map<Long, File>,
    ) {
        val photos = reportServiceEvidences(scope, evidences)
            .filter { it.mimeType.startsWith("image/") }
            .sortedByDescending { it.id }
        openBulkPhotos(
            scope = scope,
            photos = photos,
            previews = previews,
            fromReport = true,
        )
    }

}
