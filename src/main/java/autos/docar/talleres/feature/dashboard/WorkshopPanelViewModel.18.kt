package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopEvidenceManageRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    fun clearEvidenceManager() {
        _state.update {
            it.copy(
                evidenceManagerOpen = false,
                evidenceManager = null
            )
        }
    }

    fun updateEvidenceCaption(
        evidenceId: Long,
        filenameStem: String,
        description: String
    ) {
        val normalizedStem = filenameStem.trim()
        manageEvidence(
            request = WorkshopEvidenceManageRequest(
                operation = "update_caption",
                ids = listOf(evidenceId),
                filenameStem = filenameStem.trim(),
                description = description.trim()
            ),
            successMessage = "Nombre y texto de la evidencia actualizados."
        ) { manager ->
            manager.copy(
                items = manager.items.map { item ->
                    if (item.evidence.id != evidenceId) {
                        item
                    } else {
                        // Both slash kinds are stripped so only the last path segment is examined.
                        val currentName = item.evidence.filename
                            .substringAfterLast('/')
                            .substringAfterLast('\\')
                        // Keep the current extension (with its dot) unless the name starts or ends with the dot
                        val dotIndex = currentName.lastIndexOf('.')
                        // For "fotos/motor.jpg" and stem "freno", the new filename is "freno.jpg";
                        // ".jpg" or "motor." give no extension.
                        val extension = if (dotIndex > 0 && dotIndex < currentName.lastIndex) {
                            currentName.substring(dotIndex)
                        } else {
                            ""
                        }
                        item.copy(
                            evidence = item.evidence.copy(
                                originalFilename = normalizedStem,
                                filename = "$normalizedStem$extension",
                                description = description.trim()
                            )
                        )
                    }
                }
            )
        }
    }

    fun trashEvidences(evidenceIds: Set<Long>) {
        // An empty selection sends nothing and shows no message.
        if (evidenceIds.isEmpty()) return
        manageEvidence(
            request = WorkshopEvidenceManageRequest(
                operation = "trash",
                ids = evidenceIds.sorted()
            ),
            successMessage = if (evidenceIds.size == 1) {
                "Evidencia enviada a la papelera. Puede recuperarse desde Soamin."
            } else {
                "${evidenceIds.size} evidencias enviadas a la papelera. Pueden recuperarse desde Soamin."
            }
        ) { manager ->
            manager.copy(items = manager.items.filterNot { it.evidence.id in evidenceIds })
        }
    }

    private fun manageEvidence(
        request: WorkshopEvidenceManageRequest,
        successMessage: String,
        updateManager: (WorkshopEvidenceManager) -> WorkshopEvidenceManager
    ) {
        val current = _state.value
        // Read-only managers are rejected before the token is read or any request is sent.
        if (current.evidenceManager?.readOnly == true) {
            _state.update { it.copy(error = "Las evidencias del historial son de solo consulta.") }
            return
        }
        // A second call while a request is marked in flight is dropped without any message.
        if (current.managingEvidence) return
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(error = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // A fresh id for each call is sent with the request and kept in state so the outcome
            // can be matched to it.
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    managingEvidence = true,
                    error = null
                )
            }
            try {
                val response = api.manageWorkshopEvidence(
                    authorization = "Bearer $token",
                    clientRequestId = requestId,
                    request = request
                )
                val body = response.body()
                // Only an HTTP success with a non-null body whose success flag is set counts;
                // anything else goes to the error branch.
                if (response.isSuccessful && body != null && body.success) {
                    _state.update { s ->
                        val updatedManager = s.evidenceManager
                            ?.let(updateManager)
                            ?.takeIf { it.items.isNotEmpty() }
                        s.copy(
                            evidenceManager = updatedManager,
                            managingEvidence = false,
                            requestId = requestId,
                            evidenceSuccessMessage = successMessage
                        )
                    }
                    refresh()
                } else {
                    // On failure, the server's request id is preferred over the local one when the
                    // body carries it.
                    _state.update {
                        it.copy(
                            managingEvidence = false,
                            error = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (_: IOException) {
                // Only IOException is turned into a message here; the in-flight flag is cleared so
                // the user can retry.
                _state.update {
                    it.copy(
                        managingEvidence = false,
                        error = "Sin conexión. No se modificó la evidencia.",
                        requestId = requestId
                    )
                }
            }
        }
    }

}
