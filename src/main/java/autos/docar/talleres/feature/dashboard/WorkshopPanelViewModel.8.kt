package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopMobileAccessUnlinkRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application)
    private val api: DocarApiService = ApiClient.service
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    fun requestMobileAccessUnlink(reason: String, onSent: () -> Unit) {
        // Trimming first means a reason of only spaces is rejected here, with no network call. The
        // text sent is capped at 1000 characters.
        val cleanReason = reason.trim()
        if (cleanReason.isBlank()) {
            _state.update { it.copy(mobileAccessError = "Captura el motivo para solicitar el cambio de cuenta.") }
            return
        }
        // The token is read before launching, so a missing session reports an error without ever
        // setting the in-flight flag.
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(mobileAccessError = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // A new key is made on every call, so each tap reaches the server as a separate
            // request. The same value is the correlation id when the reply has none or the network
            // fails.
            val requestId = UUID.randomUUID().toString()
            // Any earlier error is cleared when a new attempt starts.
            _state.update { it.copy(requestingMobileAccessUnlink = true, mobileAccessError = null) }
            try {
                val response = api.requestMobileAccessUnlink(
                    bearerToken = "Bearer $token",
                    idempotencyKey = requestId,
                    request = WorkshopMobileAccessUnlinkRequest(cleanReason.take(1000))
                )
                val body = response.body()
                val data = body?.data
                // Success needs all three: an HTTP 2xx, a body with success true and data.sent
                // true. Anything else goes to the error branch.
                if (response.isSuccessful && body?.success == true && data?.sent == true) {
                    // The caller's callback runs before the in-flight flag is cleared and before
                    // the panel reloads.
                    onSent()
                    _state.update {
                        it.copy(
                            requestingMobileAccessUnlink = false,
                            warningMessage = data.message.ifBlank { "Solicitud enviada. Docar validará la identidad antes de liberar el acceso." }
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            requestingMobileAccessUnlink = false,
                            mobileAccessError = apiMessage(response),
                            correlationId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (e: IOException) {
                _state.update { it.copy(requestingMobileAccessUnlink = false, mobileAccessError = "No fue posible enviar la solicitud. Intenta nuevamente con conexión.", correlationId = requestId) }
            }
        }
    }

    fun cancelMobileAccessUnlink() {
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(mobileAccessError = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(cancellingMobileAccessUnlink = true, mobileAccessError = null) }
            try {
                val response = api.cancelMobileAccessUnlink("Bearer $token", requestId)
                val body = response.body()
                val data = body?.data
                // Cancellation only counts when data.cancelled is true, not just on an HTTP 2xx.
                if (response.isSuccessful && body?.success == true && data?.cancelled == true) {
                    _state.update {
                        it.copy(
                            cancellingMobileAccessUnlink = false,
                            warningMessage = data.message.ifBlank { "La solicitud de desvinculación fue cancelada." }
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            cancellingMobileAccessUnlink = false,
                            mobileAccessError = apiMessage(response),
                            correlationId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (e: IOException) {
                _state.update { it.copy(cancellingMobileAccessUnlink = false, mobileAccessError = "No fue posible cancelar la solicitud. Revisa tu conexión.", correlationId = requestId) }
            }
        }
    }

}
