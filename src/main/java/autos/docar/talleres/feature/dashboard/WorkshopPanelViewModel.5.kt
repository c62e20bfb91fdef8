package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopMessageRequest
import autos.docar.talleres.core.network.WorkshopVatSettings
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api: DocarApiService = ApiClient.service
    private val tokenStore: SecureTokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    fun sendMessage(message: String, onSent: () -> Unit) {
        // The trimmed text is what gets sent, so whitespace-only input is rejected.
        val clean = message.trim()
        if (clean.isBlank()) {
            _state.update { it.copy(messageError = "Escribe un mensaje antes de enviarlo.") }
            return
        }

        val token = tokenStore.read() ?: run {
            _state.update { it.copy(messageError = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.updateMessage(sending = true) }
            try {
                val response = api.postWorkshopMessage("Bearer $token", requestId, WorkshopMessageRequest(clean))
                val body = response.body()
                // The message counts as sent only when HTTP, envelope and data.sent all report
                // success. Anything else shows the API error.
                if (!response.isSuccessful || body == null || !body.success || body.data == null || !body.data.sent) {
                    _state.update {
                        // The server's request id is preferred, and the locally generated one is
                        // used when the body has none.
                        it.updateMessage(
                            sending = false,
                            error = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                    return@launch
                }
                // onSent runs only after confirmed delivery. On failure the caller's text is left
                // untouched.
                onSent()
                _state.update { it.updateMessage(sending = false, status = "Mensaje enviado a Docar.") }
                refresh()
            } catch (error: IOException) {
                _state.update {
                    it.updateMessage(
                        sending = false,
                        error = "No fue posible enviar el mensaje. Tu texto sigue en pantalla.",
                        requestId = requestId,
                    )
                }
            }
        }
    }

    fun updateWorkshopVat(settings: WorkshopVatSettings) {
        // The flag is set synchronously before launching, so a second call made before the first
        // finishes is ignored.
        if (_state.value.updatingVat) return
        // Without a token this returns silently, leaving updatingVat unchanged.
        val token = tokenStore.read() ?: return
        _state.update { it.copy(updatingVat = true) }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.updateWorkshopVat("Bearer $token", requestId, settings)
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success || body.data == null || !body.data.saved) {
                    _state.update {
                        it.copy(
                            messageRequestId = requestId,
                            messageError = apiMessage(response),
                        )
                    }
                    return@launch
                }
                _state.update { state ->
                    val current = state.data
                    state.copy(
                        data = current?.copy(
                            profile = current.profile.copy(vatSettings = body.data.settings),
                        ),
                        messageStatus = "IVA guardado para nuevos presupuestos. Los anteriores no cambian.",
                    )
                }
                refresh()
            } catch (error: Exception) {
                // Coroutine cancellation, such as when the ViewModel is cleared, must propagate
                // and not be shown as a failed VAT save.
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        messageError = "No se guardó el IVA. Revisa la conexión y vuelve a intentar.",
                    )
                }
            } finally {
                // This runs on every path, including the early return and cancellation. Without it
                // the guard on updatingVat would block every later save.
                _state.update { it.copy(updatingVat = false) }
            }
        }
    }
}

// Copies the message-sending fields; fields not passed keep their current values.
private fun WorkshopPanelUiState.updateMessage(
    sending: Boolean,
    error: String? = messageError,
    status: String? = messageStatus,
    requestId: String? = messageRequestId,
): WorkshopPanelUiState = copy(
    sendingMessage = sending,
    messageError = error,
    messageStatus = status,
    messageRequestId = requestId,
)
