package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopBackgroundRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val api: DocarApiService = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(
        WorkshopPanelUiState(analytics = WorkshopAnalytics.empty()),
    )
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    // Uploads the chosen image as the workshop home background, or clears it when uri is null.
    fun updateWorkshopBackground(uri: Uri?) {
        // The token is read before launching, so without a session only the error is set and
        // isUpdatingBackground never turns on.
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(backgroundError = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // One id serves as the idempotency key, the name of the local upload and the reference
            // shown on failure, and is cleared in finally.
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    isUpdatingBackground = true,
                    backgroundError = null,
                )
            }
            var storedPath: String? = null
            try {
                // A null uri sends a removal request and reads no file.
                val request = if (uri == null) {
                    WorkshopBackgroundRequest(remove = true)
                } else {
                    val capturedFile = withContext(Dispatchers.IO) {
                        saveUpload(requestId, uri)
                    }
                    storedPath = capturedFile.encryptedPath
                    val preparedFile =
                        withContext(Dispatchers.IO) { prepareImage(capturedFile) }
                    WorkshopBackgroundRequest(
                        imageBase64 = preparedFile,
                    )
                }
                val response = api.updateWorkshopBackground(
                    authorization = "Bearer $token",
                    idempotencyKey = requestId,
                    request = request,
                )
                val body = response.body()
                // Success needs an HTTP success, success == true and saved == true. Any other
                // outcome goes to the error branch.
                if (response.isSuccessful && body?.success == true && body.data?.saved == true) {
                    val save = body.data
                    _state.update {
                        it.copy(
                            isUpdatingBackground = false,
                            backgroundMessage = if (save.cleared) {
                                "La pantalla de inicio volvió al fondo blanco."
                            } else {
                                "El fondo de inicio del taller fue actualizado."
                            },
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            isUpdatingBackground = false,
                            backgroundError = apiMessage(response),
                            backgroundRequestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (error: Exception) {
                // Catching Exception also catches coroutine cancellation, so it is rethrown here
                // to let the scope cancel instead of showing it as an error.
                if (error is CancellationException) {
                    throw error
                }
                _state.update {
                    it.copy(
                        isUpdatingBackground = false,
                        backgroundError = if (error is IOException) {
                            "No fue posible guardar el fondo. Revisa la conexión e intenta nuevamente."
                        } else {
                            error.message ?: "No fue posible procesar la imagen seleccionada."
                        },
                        backgroundRequestId = requestId,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation. storedPath is set only after
                // saveUpload returns, so a failed save deletes nothing here.
                storedPath?.let { path ->
                    withContext(Dispatchers.IO) { deleteStoredPhoto(path) }
                }
                withContext(Dispatchers.IO) { clearRequest(requestId) }
            }
        }
    }
}
