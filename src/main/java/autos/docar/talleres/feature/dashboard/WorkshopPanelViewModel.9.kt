package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.core.network.WorkshopServiceActionData
import autos.docar.talleres.core.network.WorkshopServiceActionRequest
import autos.docar.talleres.core.security.SecureRegistrationStore
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val registrationStore = SecureRegistrationStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()
    private var registrationOwner: String? = null
    private var registrationJob: Job? = null

    fun updateService(
        serviceId: Long,
        action: WorkshopServiceActionData,
        note: String,
        onUpdated: () -> Unit,
    ) {
        val cleanNote = note.trim()
        // The note is trimmed first, so a required note of only spaces is rejected before any
        // request is sent.
        if (action.noteRequired && cleanNote.isBlank()) {
            _state.update { it.copy(updateMessage = "Agrega una nota breve antes de continuar.") }
            return
        }
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(updateMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // A new key is made on every call and sent as the idempotency key; on failure it is
            // kept as lastRequestId.
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(updatingServiceId = serviceId, updateMessage = null, lastRequestId = null) }
            try {
                val response = api.updateWorkshopService(
                    authorization = "Bearer $token",
                    idempotencyKey = requestId,
                    serviceId = serviceId,
                    request = WorkshopServiceActionRequest(
                        action = action.key,
                        internalNote = cleanNote,
                    ),
                )
                val body = response.body()
                // An update counts only with an HTTP success, a true success flag and a service in
                // the data; anything else goes to the error branch.
                if (response.isSuccessful && body?.success == true && body.data?.service != null) {
                    onUpdated()
                    _state.update {
                        it.copy(
                            updatingServiceId = null,
                            message = "${action.label}: actualización registrada.",
                        )
                    }
                    refresh()
                } else {
                    // The server's request id is preferred, falling back to the locally generated
                    // one.
                    _state.update {
                        it.copy(
                            updatingServiceId = null,
                            updateMessage = apiMessage(response),
                            lastRequestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (e: IOException) {
                // Only IOException is handled here; other exceptions are not caught in this block.
                _state.update {
                    it.copy(
                        updatingServiceId = null,
                        updateMessage =
                            "No hubo conexión. El servicio no cambió de estado; vuelve a intentarlo.",
                        lastRequestId = requestId,
                    )
                }
            }
        }
    }

    fun bindRegistrationAccount(userId: Long, companyId: Long) {
        // The key joins user and company, e.g. user 7 in company 3 gives "7:3", so the same user
        // in another company has a separate pending registration.
        val owner = "$userId:$companyId"
        // Binding the same user and company again returns here, so the running registration job is
        // not cancelled and the pending registration is not reloaded.
        if (registrationOwner == owner) return
        // Cancel the previous account's registration work before switching owner.
        registrationJob?.cancel()
        registrationOwner = owner
        // Drop the previous account's pending registration before loading this one's.
        _state.update {
            it.copy(
                pendingRegistration = null,
                pendingRegistrationAttempt = null,
                resumePendingRegistration = false,
                registrationError = null,
            )
        }
        loadPendingRegistration(owner)
    }

    private fun loadPendingRegistration(owner: String) {
        try {
            val pending = registrationStore.read(owner)
            _state.update {
                it.copy(
                    pendingRegistrationAttempt = pending,
                    pendingRegistration = pending?.let { stored ->
                        ApiClient.gson.fromJson(
                            stored.json,
                            WorkshopCustomerServiceRequest::class.java,
                        )
                    },
                    registrationError = null,
                )
            }
        } catch (e: Exception) {
            // Pending fields stay null from the binding step, so only the error is set.
            _state.update {
                it.copy(
                    registrationError =
                        "No se pudo leer el registro pendiente. No borres los datos de la app; " +
                            "contacta a soporte antes de registrar otro servicio.",
                )
            }
        }
    }

    fun createCustomerService(
        request: WorkshopCustomerServiceRequest,
        onCreated: () -> Unit,
    ) {
        runRegistration(request, onCreated)
    }

    fun retryCustomerServiceRegistration(onCreated: () -> Unit) {
        runRegistration(null, onCreated)
    }

}
