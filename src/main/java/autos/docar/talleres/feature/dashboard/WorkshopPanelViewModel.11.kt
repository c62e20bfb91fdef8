package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopBudgetStatusRequest
import autos.docar.talleres.core.network.WorkshopServiceActionData
import autos.docar.talleres.core.network.WorkshopServiceActionRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part holds the actions that update a customer service and its budget status,
// posting the change and reflecting the outcome in the panel state.
// Members used here but declared in other parts:
//   fun refresh()
//   fun <T> apiMessage(response: Response<ApiEnvelope<T>>): String
class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState(loading = true))
    val state: StateFlow<WorkshopPanelUiState> = _state

    /**
     * Posts one service action with a trimmed note. onUpdated runs only after a confirmed update;
     * every failure leaves the reason in serviceActionError.
     */
    fun updateCustomerService(serviceId: Long, action: WorkshopServiceActionData, note: String, onUpdated: () -> Unit) {
        val cleanNote = note.trim()
        // The check runs on the trimmed note, so a whitespace-only note counts as missing.
        if (action.noteRequired && cleanNote.isBlank()) {
            _state.update { it.copy(serviceActionError = "Agrega una nota breve antes de continuar.") }
            return
        }

        // The token is read before launching. Without it nothing is sent and updatingServiceId is
        // left untouched.
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(serviceActionError = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            // A fresh id per attempt, sent with the request. Errors show the server's
            // meta.requestId when present, otherwise this one, so a failed attempt can be traced.
            val requestId = UUID.randomUUID().toString()
            // Marks the row busy and clears any earlier error before the request goes out.
            _state.update {
                it.copy(
                    updatingServiceId = serviceId,
                    serviceActionError = null,
                )
            }
            try {
                val response = api.updateWorkshopCustomerService(
                    "Bearer $token",
                    requestId,
                    serviceId,
                    WorkshopServiceActionRequest(action.key, cleanNote),
                )
                val body = response.body()
                val updatedService = body?.data?.service
                // All three must hold. A 2xx whose envelope lacks success=true or a service still
                // goes to the error branch.
                if (response.isSuccessful && body?.success == true && updatedService != null) {
                    onUpdated()
                    _state.update { current ->
                        current.copy(
                            updatingServiceId = null,
                            data = current.data?.let {
                                // Patches the list with the server's copy before refresh()
                                // returns. If data is null it stays null.
                                it.copy(customerServices = confirmedCustomerServiceUpdate(it.customerServices, updatedService))
                            },
                            serviceActionNotice = if (updatedService.state == "delivered") {
                                "Entrega registrada. Consulta este servicio en Historial."
                            } else {
                                "${action.label}: actualización registrada."
                            },
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            updatingServiceId = null,
                            serviceActionError = apiMessage(response),
                            serviceActionErrorRequestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (_: IOException) {
                // Only IOException gets this message, with the local id, since no response exists.
                _state.update {
                    it.copy(
                        updatingServiceId = null,
                        serviceActionError = "No hubo conexión. El estado no cambió; vuelve a intentarlo.",
                        serviceActionErrorRequestId = requestId,
                    )
                }
            }
        }
    }

    /**
     * Unlike the action update, the list is not patched here; it changes only through refresh().
     */
    fun updateCustomerServiceBudgetStatus(serviceId: Long, status: String) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(serviceActionError = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(updatingServiceId = serviceId, serviceActionError = null) }
            try {
                val response = api.updateWorkshopCustomerServiceBudgetStatus("Bearer $token", requestId, serviceId, WorkshopBudgetStatusRequest(status))
                val body = response.body()
                val updatedService = body?.data?.service
                if (response.isSuccessful && body?.success == true && updatedService != null) {
                    _state.update { it.copy(updatingServiceId = null, serviceActionNotice = "Estado del presupuesto actualizado.") }
                    refresh()
                } else _state.update { it.copy(updatingServiceId = null, serviceActionError = apiMessage(response), serviceActionErrorRequestId = body?.meta?.requestId ?: requestId) }
            } catch (_: IOException) {
                _state.update { it.copy(updatingServiceId = null, serviceActionError = "No hubo conexión. El estado del presupuesto no cambió.", serviceActionErrorRequestId = requestId) }
            }
        }
    }
}
