package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.RegistrationTransportApi
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.core.network.WorkshopServiceDetailsRequest
import autos.docar.talleres.core.security.SecureRegistrationStore
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class WorkshopPanelViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val api: DocarApiService = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val registrationStore = SecureRegistrationStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state
    private var registrationJob: Job? = null
    /**
     * A null owner makes runRegistration return without doing anything. The owner captured at
     * launch is compared with this field to drop results that arrive after the owner changed.
     */
    private var registrationOwner: String? = null

    private fun runRegistration(request: WorkshopCustomerServiceRequest?, onCreated: () -> Unit) {
        val current = _state.value
        // A registration already in flight or an unreadable registration store blocks new
        // attempts, so a double tap cannot start a second submission.
        if (current.creatingCustomerService || current.registrationStorageError != null) return
        val owner = registrationOwner ?: return
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(error = "La sesión terminó. Ingresa otra vez para comprobar el registro.") }
            return
        }
        _state.update {
            it.copy(
                creatingCustomerService = true,
                registrationDraft = it.registrationDraft ?: request,
            )
        }
        registrationJob = viewModelScope.launch {
            try {
                val outcome = ServiceRegistration(
                    store = registrationStore,
                    transport = RegistrationTransportApi(api, token),
                ).execute(owner, request?.let { ApiClient.gson.toJson(it) })
                // A different owner took over while the call was running.
                if (owner != registrationOwner) return@launch
                val saved = outcome.saved
                if (saved != null) {
                    _state.update {
                        it.copy(
                            creatingCustomerService = false,
                            pendingRegistration = null,
                            registrationDraft = null,
                            registrationNotice = null,
                            infoMessage = "Servicio registrado con folio ${saved.reference}.",
                        )
                    }
                    // The caller's callback runs before refresh() starts reloading.
                    onCreated()
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            creatingCustomerService = false,
                            pendingRegistration = outcome.pending,
                            error = outcome.error,
                            registrationNotice = outcome.pending?.requestId,
                        )
                    }
                }
            } catch (cause: Exception) {
                // Cancellation is rethrown so a cancelled job is not reported as a failed
                // registration.
                if (cause is CancellationException) throw cause
                // The same owner check as on success: a failure from a superseded owner leaves the
                // state alone.
                if (owner != registrationOwner) return@launch
                // This runs before the update below, which takes the notice from the state's
                // pendingRegistration.
                loadPendingRegistration(owner)
                _state.update {
                    it.copy(
                        creatingCustomerService = false,
                        error = "No se pudo confirmar el registro. Conserva los datos y usa Comprobar registro.",
                        registrationNotice = it.pendingRegistration?.requestId,
                    )
                }
            }
        }
    }

    /**
     * Edits the details of one of this workshop's own services. Only a successful
     * response carrying `data.service` replaces the list entry; every other outcome
     * leaves the list untouched.
     */
    fun editCustomerServiceDetails(
        serviceId: Long,
        revision: Int,
        fields: WorkshopCustomerServiceRequest,
        onUpdated: () -> Unit,
    ) {
        // Without a token the edit returns silently, with no error shown.
        val token = tokenStore.read() ?: return
        viewModelScope.launch {
            _state.update { it.copy(editingCustomerServiceId = serviceId) }
            try {
                val response = api.editWorkshopCustomerService(
                    authorization = "Bearer $token",
                    idempotencyKey = UUID.randomUUID().toString(),
                    id = serviceId,
                    request = WorkshopServiceDetailsRequest(
                        baseRecordRevision = revision,
                        fields = fields,
                    ),
                )
                // Both the HTTP status and the body's success flag must hold. A success without
                // data.service falls through to the error path.
                if (response.isSuccessful && response.body()?.success == true) {
                    val edit = response.body()?.data
                    val service = edit?.service
                    if (service != null) {
                        _state.update {
                            it.copy(
                                editingCustomerServiceId = null,
                                data = it.data?.let { fresh ->
                                    fresh.copy(
                                        customerServices = confirmedCustomerServiceUpdate(
                                            fresh.customerServices,
                                            service,
                                        ),
                                    )
                                },
                                infoMessage = "Ficha actualizada. Los PDF emitidos conservan su versión original.",
                            )
                        }
                        onUpdated()
                        refresh()
                        return@launch
                    }
                }
                // Unverified: the list stays untouched.
                _state.update { it.copy(editingCustomerServiceId = null, error = apiMessage(response)) }
            } catch (cause: IOException) {
                // The commit is uncertain: the entry is only replaced by a verified response.
                _state.update {
                    it.copy(
                        editingCustomerServiceId = null,
                        error = "No se pudo confirmar el guardado. Conserva tus cambios y consulta la ficha antes de reintentar.",
                    )
                }
            }
        }
    }

}
