package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopQuotationConditionsRequest
import autos.docar.talleres.core.network.WorkshopQuotationPreview
import autos.docar.talleres.core.network.WorkshopQuotationRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the workshop panel state. Each update runs at most once at a time, guarded by its own
 * in-flight flag in the state.
 */
class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api: DocarApiService = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    suspend fun previewQuotation(serviceId: Long, request: WorkshopQuotationRequest): WorkshopQuotationPreview {
        val token = tokenStore.read() ?: throw IOException("La sesión ya no está disponible.")
        val requestId = UUID.randomUUID().toString()
        val response = api.previewWorkshopQuotation("Bearer $token", requestId, serviceId, request)
        val body = response.body()
        // A non-2xx status, a missing body, success=false or null data all count as failure.
        if (!response.isSuccessful || body == null || !body.success || body.data == null) {
            throw IOException(apiMessage(response))
        }
        return body.data
    }

    fun updateWorkshopQuotationConditions(conditions: String) {
        val current = _state.value
        // Ignores taps while a save is in flight. The finally block below always clears the flag.
        if (current.updatingQuotationConditions) return

        // Without a stored token this returns silently and leaves the state unchanged.
        val token = tokenStore.read() ?: return

        _state.update {
            it.copy(
                updatingQuotationConditions = true,
                errorMessage = null
            )
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.updateWorkshopQuotationConditions(
                    authorization = "Bearer $token",
                    requestId = requestId,

                    body = WorkshopQuotationConditionsRequest(
                        quotationConditions = conditions.trim()
                    )
                )

                val envelope = response.body()
                // This is null unless the HTTP call succeeded and the envelope reports success.
                val result = envelope
                    ?.takeIf { response.isSuccessful && it.success }
                    ?.data

                if (result?.saved == true) {
                    _state.update {
                        it.copy(
                            profileMessage = "Condiciones guardadas para nuevos presupuestos. Los anteriores no cambian."
                        )
                    }

                    refresh()
                } else {
                    // The per-call request id is kept as errorCode so a failed save can be matched
                    // to its request.
                    _state.update {
                        it.copy(
                            errorMessage = apiMessage(response),
                            errorCode = requestId
                        )
                    }
                }
            } catch (error: Exception) {
                // Coroutine cancellation arrives as this exception. Rethrowing it lets the
                // cancellation propagate instead of being shown as a connection error.
                if (error is CancellationException) throw error

                _state.update {
                    it.copy(
                        errorMessage = "No se guardaron las condiciones. Revisa la conexión y vuelve a intentar."
                    )
                }
            } finally {
                _state.update {
                    it.copy(updatingQuotationConditions = false)
                }
            }
        }
    }

    fun updateWorkshopQuotationLogo(uri: Uri) {
        if (_state.value.updatingQuotationLogo) return

        val token = tokenStore.read()

        if (token == null) {
            _state.update {
                it.copy(errorMessage = "La sesión ya no está disponible.")
            }

            return
        }

        _state.update {
            it.copy(
                updatingQuotationLogo = true,
                errorMessage = null
            )
        }

        viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                val resolver = context.contentResolver

                // Falls back to JPEG when the resolver cannot tell the type. For example,
                // "image/png" gives extension "png", and an unknown type gives "jpg".
                val type = resolver.getType(uri)
                    ?: "image/jpeg"

                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(type)
                    ?: "jpg"

                val bytes = resolver.openInputStream(uri)
                    ?.use { it.readBytes() }
                    ?: throw IOException(
                        "No se pudo leer la imagen seleccionada."
                    )

                // require throws IllegalArgumentException. The catch below shows its message.
                require(bytes.isNotEmpty()) {
                    "La imagen seleccionada está vacía."
                }

                // If the type string is malformed, the media type is null and the part carries no
                // content type.
                val logoBody = bytes.toRequestBody(type.toMediaTypeOrNull())

                val logoPart = MultipartBody.Part.createFormData(
                    name = "quotation_logo",
                    filename = "quotation-logo.$extension",
                    body = logoBody
                )

                // Sends the PATCH verb as a form field alongside the multipart body.
                val methodPart = MultipartBody.Part.createFormData(
                    "_method",
                    "PATCH"
                )

                val response = api.updateWorkshopQuotationLogo(
                    authorization = "Bearer $token",
                    requestId = UUID.randomUUID().toString(),
                    method = methodPart,
                    quotationLogo = logoPart
                )

                val body = response.body()

                if (!response.isSuccessful || body?.success != true) {
                    throw IOException(apiMessage(response))
                }

                // May be null even on success. The state then clears any previous logo URL.
                val logoUrl = body.data?.quotationLogoUrl

                _state.update {
                    it.copy(
                        quotationLogoUrl = logoUrl,
                        updatingQuotationLogo = false,
                        profileMessage = "Logo actualizado."
                    )
                }

                refresh()
            } catch (error: Exception) {
                // Any failure resets the flag here, because this block has no finally.
                _state.update {
                    it.copy(
                        updatingQuotationLogo = false,
                        errorMessage = error.message
                            ?: "No se pudo actualizar el logo."
                    )
                }
            }
        }
    }
}
