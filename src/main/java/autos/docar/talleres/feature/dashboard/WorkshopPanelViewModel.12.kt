package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopQuotationRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Mantiene los datos de seguimiento del taller separados de la pantalla.
 */
class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {

    internal val api: DocarApiService = ApiClient.service
    private val tokenStore = SecureTokenStore(application)

    internal val _state = MutableStateFlow(WorkshopPanelUiState())
    private val state: StateFlow<WorkshopPanelUiState> = _state

    /**
     * Saves a quotation for one service and reports the outcome through state; onSaved fires only
     * on confirmed success.
     */
    fun saveQuotation(
        serviceId: Long,
        request: WorkshopQuotationRequest,
        onSaved: () -> Unit
    ) {
        // Empty quotations are rejected before any token read or network call.
        if (request.lines.isEmpty()) {
            _state.update { it.copy(operationMessage = "Agrega al menos un concepto al presupuesto.") }
            return
        }
        // The token is read once, before launching, so a missing session never starts a request.
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(operationMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            // Marks which service is busy; every handled exit resets it to null.
            _state.update { it.copy(startingServiceId = serviceId) }
            try {
                val response = api.saveWorkshopQuotation(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    serviceId = serviceId,
                    request = request
                )
                val body = response.body()
                // Failure unless HTTP succeeded, the body's success flag is true and a quotation
                // came back; passing this check also proves body is non-null below.
                if (!response.isSuccessful || body?.success != true || body.data?.quotation == null) {
                    _state.update {
                        it.copy(
                            startingServiceId = null,
                            operationMessage = response.apiMessage(),
                            pendingQuotationRequestId = requestId,
                            quotationPreviewRevision = it.quotationPreviewRevision + 1
                        )
                    }
                    return@launch
                }
                val quotation = body.data.quotation
                // Runs before the state update, on the viewModelScope dispatcher.
                onSaved()
                _state.update { current ->
                    current.copy(
                        startingServiceId = null,
                        quotationPreviewRevision = current.quotationPreviewRevision + 1,
                        quotationSavedRevision = current.quotationSavedRevision + 1,
                        successMessage = "Presupuesto v${quotation.version} guardado en Soamin.",
                        data = current.data?.copy(
                            customerServices = confirmedCustomerServiceUpdate(
                                current.data.customerServices,
                                body.data.service
                            )
                        )
                    )
                }
                // Local state is patched first so the success shows before the reload finishes.
                refresh()
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        startingServiceId = null,
                        operationMessage = "No hubo conexión. Revisa los conceptos y vuelve a intentarlo.",
                        pendingQuotationRequestId = requestId
                    )
                }
            }
        }
    }

    fun sendQuotationByEmail(serviceId: Long) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(operationMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(startingServiceId = serviceId) }
            try {
                val response = api.emailWorkshopQuotation(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    serviceId = serviceId
                )
                val body = response.body()
                val quotation = body?.data?.quotation
                // Same success rule as saving: HTTP success, success flag and a returned
                // quotation.
                if (!response.isSuccessful || body?.success != true || quotation == null) {
                    _state.update {
                        it.copy(
                            startingServiceId = null,
                            operationMessage = response.apiMessage(),
                            pendingQuotationRequestId = requestId
                        )
                    }
                    return@launch
                }
                _state.update {
                    it.copy(
                        startingServiceId = null,
                        successMessage = "Presupuesto enviado por correo y estado actualizado a Enviado."
                    )
                }
                refresh()
            } catch (e: IOException) {
                // On a connection error the message tells the user the status stays unchanged.
                _state.update {
                    it.copy(
                        startingServiceId = null,
                        operationMessage = "No fue posible confirmar el envío por correo. El estado permanece Por enviar.",
                        pendingQuotationRequestId = requestId
                    )
                }
            }
        }
    }

}
