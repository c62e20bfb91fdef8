package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.security.SecureEvidenceQueueStore
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val evidenceStore = SecureEvidenceQueueStore(application)
    /**
     * Saved drafts are loaded once, at construction, so they show before any action runs.
     */
    private val _state = MutableStateFlow(
        WorkshopPanelUiState(evidenceDrafts = evidenceStore.list()),
    )
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    fun discardPendingEvidence(requestId: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { evidenceStore.delete(requestId) }
            // Runs only after the IO delete has finished, so the re-read draft list no longer
            // contains the discarded request.
            _state.update {
                it.copy(
                    evidenceDrafts = evidenceStore.list(),
                    message = "La copia pendiente se eliminó de este dispositivo.",
                )
            }
        }
    }

    fun clearMessage() {
        _state.update { it.copy(successMessage = null, errorMessage = null, message = null) }
    }

    // Prefers the server's error message, from the body or the raw error body, before a generic one per status code.
    private fun <T> apiMessage(response: Response<ApiEnvelope<T>>): String {
        response.body()?.error?.message?.let { return it }
        // An error body can be read only once, so it is consumed just here; blank bodies skip
        // parsing.
        response.errorBody()?.string()?.takeIf(String::isNotBlank)?.let { raw ->
            runCatching {
                // A body that is not envelope JSON is caught here and falls through to the
                // status-code message; Unit is used because only the error part is read.
                ApiClient.gson.fromJson<ApiEnvelope<Unit>>(raw, object : TypeToken<ApiEnvelope<Unit>>() {}.type)
            }
                .getOrNull()
                ?.error
                ?.message
                ?.let { return it }
        }
        return when (response.code()) {
            401 -> "La sesión expiró. Ingresa nuevamente."
            403 -> "Tu cuenta no tiene acceso a esta información."
            404 -> "El expediente del taller aún no está vinculado."
            else -> "Docar no pudo completar la solicitud (${response.code()})."
        }
    }
}
