/*
 * Keeps the workshop panel's whole UI state in one MutableStateFlow and runs the panel's actions
 * against the REST API: dashboard, messages, VAT, quotation conditions, logo and background,
 * service steps, customer service registration, quotations, and the viewing, sharing, bulk
 * handling and queued upload of evidence. Most actions read the session token first, launch in
 * viewModelScope under a fresh UUID request id and set a busy flag or acting id. They then publish
 * either a confirmation followed by refresh(), or an apiMessage() error with a request id.
 * refresh() reloads the dashboard and then fills thumbnail caches on disk, and jobs kept in fields
 * are cancelled before a replacement starts.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.RegistrationTransportApi
import autos.docar.talleres.core.network.WorkshopBackgroundRequest
import autos.docar.talleres.core.network.WorkshopBudgetStatusRequest
import autos.docar.talleres.core.network.WorkshopCustomerServiceRequest
import autos.docar.talleres.core.network.WorkshopDashboardData
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.network.WorkshopEvidenceManageRequest
import autos.docar.talleres.core.network.WorkshopEvidenceRequest
import autos.docar.talleres.core.network.WorkshopMessageRequest
import autos.docar.talleres.core.network.WorkshopMobileAccessUnlinkRequest
import autos.docar.talleres.core.network.WorkshopQuotationAcceptRequest
import autos.docar.talleres.core.network.WorkshopQuotationConditionsRequest
import autos.docar.talleres.core.network.WorkshopQuotationPreview
import autos.docar.talleres.core.network.WorkshopQuotationRequest
import autos.docar.talleres.core.network.WorkshopServiceActionData
import autos.docar.talleres.core.network.WorkshopServiceActionRequest
import autos.docar.talleres.core.network.WorkshopServiceDetailsRequest
import autos.docar.talleres.core.network.WorkshopVatSettings
import autos.docar.talleres.core.pdf.PdfPreviewException
import autos.docar.talleres.core.pdf.pdfPreviewMessage
import autos.docar.talleres.core.security.SecureEvidenceQueueStore
import autos.docar.talleres.core.security.SecurePhotoStore
import autos.docar.talleres.core.security.SecureRegistrationStore
import autos.docar.talleres.core.security.SecureTokenStore
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class WorkshopPanelViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * internal, like _state, evidenceStore and photoStore, so extension functions in this package,
     * such as updateWorkshopQuotationLogo in WorkshopQuotationLogoUpdate.kt, can call the API and
     * write state.
     */
    internal val api: DocarApiService = ApiClient.service
    /**
     * Source of the bearer token. Each action that needs it reads it at call time, so a token
     * removed between calls shows up as a missing session on the next action rather than as a
     * failed request.
     */
    private val tokenStore = SecureTokenStore(application)
    internal val evidenceStore = SecureEvidenceQueueStore(application)
    internal val photoStore = SecurePhotoStore(application)
    private val registrationStore = SecureRegistrationStore(application)
    /**
     * Queued evidence is read synchronously so it shows before any network call completes. Saved
     * drafts are loaded once, at construction, so they show before any action runs.
     */
    internal val _state = MutableStateFlow(
        WorkshopPanelUiState(pendingEvidence = evidenceStore.list()),
    )

    @Volatile
    internal var bulkCancelRequested = false
    /**
     * These job fields let a newer request cancel or block an older one: the bulk preview loop,
     * the dashboard load, the single evidence download and the registration run.
     */
    private var bulkPreviewJob: Job? = null
    private var dashboardRefreshJob: Job? = null
    private var evidenceOpenJob: Job? = null
    private var registrationJob: Job? = null
    /**
     * Key "userId:companyId" of the account whose pending registration is loaded; it stays null
     * until bindRegistrationAccount runs, and runRegistration does nothing while it is null.
     */
    private var registrationOwner: String? = null

    internal val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    /**
     * Runs at construction: the catalogs and the dashboard load in two separate coroutines, each
     * writing only its own fields of the state, so their order does not matter.
     */
    init {
        loadCatalogs()
        refresh()
    }

    /**
     * Fills brand, model and year lists without a token. A response that fails or lacks data
     * leaves the current lists as they are, and no error is shown to the user.
     */
    private fun loadCatalogs() {
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            try {
                val response = api.workshopCatalogs(requestId)
                val catalogs = response.body()
                if (response.isSuccessful && catalogs?.success == true && catalogs.data != null) {
                    _state.update {
                        it.copy(
                            vehicleBrands = catalogs.data.vehicleBrands,
                            vehicleModels = catalogs.data.vehicleModels,
                            vehicleYears = catalogs.data.vehicleYears,
                        )
                    }
                }
            } catch (_: IOException) {
                // Sin conexión se conservan los catálogos actuales.
            }
        }
    }

    /**
     * Reloads the dashboard. Cancelling the previous job first means only the latest call writes
     * loading, data and errors, so the refresh() that follows each successful action cannot be
     * overwritten by an older, slower load.
     */
    fun refresh() {
        dashboardRefreshJob?.cancel()
        val token = tokenStore.read()
        if (token == null) {
            // Without a token the whole state is replaced: every field except loading,
            // errorMessage and pendingEvidence goes back to its WorkshopPanelUiState default, so
            // dashboard data, thumbnails and open panels are dropped.
            _state.value =
                WorkshopPanelUiState(
                    loading = false,
                    errorMessage = "La sesión ya no está disponible. Ingresa nuevamente.",
                    pendingEvidence = evidenceStore.list(),
                )
            return
        }
        dashboardRefreshJob =
            viewModelScope.launch {
                val requestId = UUID.randomUUID().toString()
                try {
                    // requestId is cleared at the start so an id left by an earlier failure does
                    // not sit beside a fresh load.
                    _state.update { it.copy(loading = true, errorMessage = null, requestId = null) }
                    val response = api.workshopDashboard("Bearer $token", requestId)
                    val envelope = response.body()
                    if (response.isSuccessful && envelope?.success == true && envelope.data != null) {
                        _state.update {
                            it.copy(
                                loading = false,
                                data = envelope.data,
                            )
                        }
                        // Both thumbnail loads run inside the same job, one after the other, so
                        // cancelling this refresh also stops them; all customer service covers are
                        // handled before the evidence group covers begin.
                        loadCustomerServiceThumbnails(token, envelope.data)
                        loadEvidenceGroupThumbnails(token, envelope.data)
                    } else {
                        // The request id from the server's meta block is preferred over the local
                        // one when the body carries it.
                        _state.update {
                            it.copy(
                                loading = false,
                                errorMessage = apiMessage(response),
                                requestId = envelope?.meta?.requestId ?: requestId,
                            )
                        }
                    }
                } catch (error: Exception) {
                    // Cancellation from a newer refresh must propagate; catching it here would let
                    // the cancelled job overwrite state with an error after the new load started.
                    if (error is CancellationException) throw error
                    // IOException keeps the last data with a connection message; any other
                    // exception gets the incompatible-data message. Both record the local request
                    // id.
                    _state.update {
                        it.copy(
                            loading = false,
                            errorMessage =
                                when (error) {
                                    is IOException -> "No hay conexión con Docar. Conservamos la última información disponible."
                                    else -> "Docar recibió información incompatible. Actualiza e intenta nuevamente."
                                },
                            requestId = requestId,
                        )
                    }
                }
            }
    }

    /**
     * Publishes one cached cover file per customer service. A service whose coverEvidenceId is 0
     * or less gets none. Files live in cache/customer-service-thumbnails named
     * "<serviceId>-<evidenceId>.jpg": service 12 with cover 340 gives 12-340.jpg, so a new cover
     * for the same service is a new name and is downloaded, while an existing non-empty file is
     * reused without a request.
     */
    private suspend fun loadCustomerServiceThumbnails(
        token: String,
        data: WorkshopDashboardData,
    ) {
        val validServiceIds = data.customerServices.map { it.id }.toSet()
        // Drop cached thumbnails of services that are no longer listed.
        _state.update { state ->
            state.copy(
                customerServiceThumbnailFiles = state.customerServiceThumbnailFiles
                    .filterKeys { it in validServiceIds },
            )
        }
        val directory = File(getApplication<Application>().cacheDir, "customer-service-thumbnails")
        directory.mkdirs()
        for (service in data.customerServices) {
            val evidenceId = service.coverEvidenceId
            if (evidenceId <= 0L) continue
            val file = File(directory, "${service.id}-$evidenceId.jpg")
            // A zero-length file counts as absent and is downloaded again.
            val thumbnail: File? = if (file.exists() && file.length() > 0L) {
                file
            } else {
                try {
                    val response = api.workshopEvidencePreview(
                        "Bearer $token",
                        UUID.randomUUID().toString(),
                        evidenceId,
                    )
                    val body = response.body()
                    // A failed preview or one without a body leaves this service without a
                    // thumbnail; the loop goes on to the next service.
                    if (!response.isSuccessful || body == null) {
                        null
                    } else {
                        // The stream copy runs on Dispatchers.IO because it blocks on both network
                        // and disk.
                        withContext(Dispatchers.IO) {
                            // Store the preview in the disk cache.
                            body.byteStream().use { input ->
                                file.outputStream().use { output -> input.copyTo(output) }
                            }
                            file
                        }
                    }
                } catch (e: IOException) {
                    null
                }
            }
            if (thumbnail != null) {
                // Each file is published as soon as it exists, so thumbnails appear one by one
                // instead of all at the end of the loop.
                _state.update { state ->
                    state.copy(
                        customerServiceThumbnailFiles = state.customerServiceThumbnailFiles +
                            (service.id to thumbnail),
                    )
                }
            }
        }
    }

    /**
     * Loads the cover thumbnails of the evidence groups, caching them in the app cache
     * and publishing every available file to the UI state.
     */
    private suspend fun loadEvidenceGroupThumbnails(token: String, data: WorkshopDashboardData) {
        // Targets come from workshopEvidenceThumbnailTargets: each general evidence plus one cover
        // per service group, images and videos only.
        val covers = workshopEvidenceThumbnailTargets(data.evidences)
        val ids = covers.map { it.id }.toSet()
        // Thumbnails of evidence no longer among the targets are dropped from state before any
        // download; their files stay on disk.
        _state.update { state ->
            state.copy(evidenceGroupThumbnailFiles = state.evidenceGroupThumbnailFiles.filterKeys { it in ids })
        }
        val dir = File(getApplication<Application>().cacheDir, "evidence-group-thumbnails").apply { mkdirs() }

        covers.forEach { evidence ->
            val cached = File(dir, "${evidence.id}.jpg").takeIf { it.exists() && it.length() > 0L }
            // Files are named by evidence id alone, so a non-empty cached file is reused across
            // refreshes without any request.
            val file = cached ?: try {
                val response = api.workshopEvidencePreview("Bearer $token", UUID.randomUUID().toString(), evidence.id)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val target = File(dir, "${evidence.id}.jpg")
                    withContext(Dispatchers.IO) {
                        body.use { responseBody ->
                            target.outputStream().use { output -> responseBody.byteStream().copyTo(output) }
                        }
                        target
                    }
                } else {
                    // An unsuccessful response's body is closed here; on success, use closes it
                    // after the copy.
                    body?.close()
                    null
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the refresh job can stop; any other exception only
                // skips this evidence.
                if (error is CancellationException) throw error
                null
            }
            if (file != null) {
                _state.update { state -> state.copy(evidenceGroupThumbnailFiles = state.evidenceGroupThumbnailFiles + (evidence.id to file)) }
            }
        }
    }

    /**
     * Sends a free-text message. The text is trimmed, and a blank one sets an error without a
     * request. onSent runs only after the server confirms data.sent.
     */
    fun sendMessage(message: String, onSent: () -> Unit) {
        val clean = message.trim()
        if (clean.isBlank()) {
            _state.update { it.copy(errorMessage = "Escribe un mensaje antes de enviarlo.") }
            return
        }

        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            // updateMessage keeps errorMessage, confirmationMessage and requestId unless they are
            // passed, so this step only turns sendingMessage on.
            _state.update { it.updateMessage(sending = true) }
            try {
                val response = api.postWorkshopMessage("Bearer $token", requestId, WorkshopMessageRequest(clean))
                val body = response.body()
                // HTTP failure, a missing body, success false, missing data or sent false all
                // count as failure.
                if (!response.isSuccessful || body == null || !body.success || body.data == null || !body.data.sent) {
                    _state.update {
                        it.updateMessage(
                            sending = false,
                            error = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                    return@launch
                }
                // onSent is called before the status update and refresh; on any failure it is not
                // called, which is why the connection message says the text is still on screen.
                onSent()
                _state.update { it.updateMessage(sending = false, status = "Mensaje enviado a Docar.") }
                refresh()
            } catch (error: IOException) {
                // Only IOException is handled here, with the local request id recorded.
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

    /**
     * Saves VAT settings for new quotations. The updatingVat check, with the flag set before
     * launch, blocks a second save until finally clears it; without a token the call returns
     * silently.
     */
    fun updateWorkshopVat(settings: WorkshopVatSettings) {
        if (_state.value.updatingVat) return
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
                            requestId = requestId,
                            errorMessage = apiMessage(response),
                        )
                    }
                    return@launch
                }
                // On success the profile's quotationVat is replaced by the settings the server
                // returned, so the UI shows them before refresh finishes; if data is null it stays
                // null.
                _state.update { state ->
                    val current = state.data
                    state.copy(
                        data = current?.copy(
                            profile = current.profile.copy(quotationVat = body.data.settings),
                        ),
                        confirmationMessage = "IVA guardado para nuevos presupuestos. Los anteriores no cambian.",
                    )
                }
                refresh()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        errorMessage = "No se guardó el IVA. Revisa la conexión y vuelve a intentar.",
                    )
                }
            } finally {
                // finally runs on success, failure and cancellation, so updatingVat is cleared on
                // every exit.
                _state.update { it.copy(updatingVat = false) }
            }
        }
    }

    /**
     * Asks the server for a quotation's figures without saving it. It suspends in the caller's
     * coroutine and changes no state: a missing token, or any failed response, becomes an
     * IOException (the latter with apiMessage text) for the caller to handle.
     */
    suspend fun previewQuotation(serviceId: Long, request: WorkshopQuotationRequest): WorkshopQuotationPreview {
        val token = tokenStore.read() ?: throw IOException("La sesión ya no está disponible.")
        val requestId = UUID.randomUUID().toString()
        val response = api.previewWorkshopQuotation("Bearer $token", requestId, serviceId, request)
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.success || body.data == null) {
            throw IOException(apiMessage(response))
        }
        return body.data
    }

    /**
     * Saves the trimmed quotation conditions for new quotations, guarded by
     * updatingQuotationConditions the same way the VAT save is guarded; without a token it returns
     * silently.
     */
    fun updateWorkshopQuotationConditions(conditions: String) {
        val current = _state.value
        if (current.updatingQuotationConditions) return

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

                    request = WorkshopQuotationConditionsRequest(
                        conditions = conditions.trim()
                    )
                )

                val envelope = response.body()
                // takeIf keeps the envelope only when HTTP and success both hold, so result is
                // null on any failure and the else branch runs.
                val result = envelope
                    ?.takeIf { response.isSuccessful && it.success }
                    ?.data

                if (result?.saved == true) {
                    _state.update {
                        it.copy(
                            confirmationMessage = "Condiciones guardadas para nuevos presupuestos. Los anteriores no cambian."
                        )
                    }

                    refresh()
                } else {
                    // The per-call request id is kept as requestId so a failed save can be matched
                    // to its request.
                    _state.update {
                        it.copy(
                            errorMessage = apiMessage(response),
                            requestId = requestId
                        )
                    }
                }
            } catch (error: Exception) {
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

    /**
     * Saves the quotation logo from the chosen image, or clears it when uri is null; the work is
     * WorkshopQuotationLogoUpdate.kt's, which clears the flag that blocks a second save meanwhile.
     */
    fun updateWorkshopQuotationLogo(uri: Uri?) {
        if (_state.value.updatingQuotationLogo) return
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        // The flag is set before launch, so a second call before the coroutine starts returns at
        // the check above; the extension clears it in its finally block.
        _state.update { it.copy(updatingQuotationLogo = true, errorMessage = null) }
        // The member and the extension share a name; this two-argument call resolves to the
        // suspend extension.
        viewModelScope.launch { updateWorkshopQuotationLogo(uri, token) }
    }

    // Uploads the chosen image as the workshop home background, or clears it when uri is null.
    fun updateWorkshopBackground(uri: Uri?) {
        // The token is read before launching, so without a session only the error is set and
        // updatingBackground never turns on.
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        // updatingBackground is set once the coroutine starts and is reset in each branch below
        // rather than in finally.
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    updatingBackground = true,
                    errorMessage = null,
                )
            }
            // Holds the stored copy's path once it exists, so finally can delete it.
            var storedPath: String? = null
            try {
                val request = if (uri == null) {
                    WorkshopBackgroundRequest(clear = true)
                } else {
                    // requestStoredBackgroundImage and readBackgroundImageBase64 both run on
                    // Dispatchers.IO; the first returns a record whose encryptedPath is kept for
                    // cleanup, and the second gives the value placed in backgroundImage.
                    val capturedFile = withContext(Dispatchers.IO) {
                        requestStoredBackgroundImage(requestId, uri)
                    }
                    storedPath = capturedFile.encryptedPath
                    val preparedFile =
                        withContext(Dispatchers.IO) { readBackgroundImageBase64(capturedFile) }
                    WorkshopBackgroundRequest(
                        backgroundImage = preparedFile,
                    )
                }
                val response = api.updateWorkshopBackground(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    request = request,
                )
                val body = response.body()
                // Success needs HTTP success, envelope success and data.saved; data.cleared then
                // picks which of the two confirmations is shown.
                if (response.isSuccessful && body?.success == true && body.data?.saved == true) {
                    _state.update {
                        it.copy(
                            updatingBackground = false,
                            confirmationMessage = if (body.data.cleared) {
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
                            updatingBackground = false,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) {
                    throw error
                }
                // IOException gets a connection message; any other exception shows its own message
                // when it has one, or a generic image message otherwise.
                _state.update {
                    it.copy(
                        updatingBackground = false,
                        errorMessage = if (error is IOException) {
                            "No fue posible guardar el fondo. Revisa la conexión e intenta nuevamente."
                        } else {
                            error.message ?: "No fue posible procesar la imagen seleccionada."
                        },
                        requestId = requestId,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation. storedPath is set only after
                // requestStoredBackgroundImage returns, so a failed save deletes nothing here.
                storedPath?.let { path ->
                    withContext(Dispatchers.IO) { deleteBackgroundImage(path) }
                }
                // The request record under this id is cleared on every exit, including for a clear
                // request, after the stored copy is deleted.
                withContext(Dispatchers.IO) { clearBackgroundImageRequest(requestId) }
            }
        }
    }

    /**
     * Asks for this mobile access to be unlinked. The reason is trimmed and capped by take(1000),
     * so a 1,200-character reason is sent as its first 1,000; onSent runs only when data.sent is
     * true.
     */
    fun requestMobileAccessUnlink(reason: String, onSent: () -> Unit) {
        val cleanReason = reason.trim()
        if (cleanReason.isBlank()) {
            _state.update { it.copy(errorMessage = "Captura el motivo para solicitar el cambio de cuenta.") }
            return
        }
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(requestingMobileUnlink = true, errorMessage = null) }
            try {
                val response = api.requestMobileAccessUnlink(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    request = WorkshopMobileAccessUnlinkRequest(cleanReason.take(1000))
                )
                val body = response.body()
                val data = body?.data
                // The server's own message is shown when it is not blank; otherwise the default
                // text is used.
                if (response.isSuccessful && body?.success == true && data?.sent == true) {
                    onSent()
                    _state.update {
                        it.copy(
                            requestingMobileUnlink = false,
                            confirmationMessage = data.message.ifBlank { "Solicitud enviada. Docar validará la identidad antes de liberar el acceso." }
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            requestingMobileUnlink = false,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (e: IOException) {
                _state.update { it.copy(requestingMobileUnlink = false, errorMessage = "No fue posible enviar la solicitud. Intenta nuevamente con conexión.", requestId = requestId) }
            }
        }
    }

    /**
     * Withdraws a pending unlink request. It follows the same shape as the request above, with
     * data.cancelled as the success flag and no busy check before launch.
     */
    fun cancelMobileAccessUnlink() {
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(cancellingMobileUnlink = true, errorMessage = null) }
            try {
                val response = api.cancelMobileAccessUnlink("Bearer $token", requestId)
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.success == true && data?.cancelled == true) {
                    _state.update {
                        it.copy(
                            cancellingMobileUnlink = false,
                            confirmationMessage = data.message.ifBlank { "La solicitud de desvinculación fue cancelada." }
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            cancellingMobileUnlink = false,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (e: IOException) {
                _state.update { it.copy(cancellingMobileUnlink = false, errorMessage = "No fue posible cancelar la solicitud. Revisa tu conexión.", requestId = requestId) }
            }
        }
    }

    /**
     * Posts a workflow action for a service. Unlike updateCustomerService it does not patch the
     * list locally; the dashboard changes only through the refresh after success.
     */
    fun updateService(
        serviceId: Long,
        action: WorkshopServiceActionData,
        note: String,
        onUpdated: () -> Unit,
    ) {
        val cleanNote = note.trim()
        // A note is required only when the action says so, and the trimmed note is what gets sent
        // either way.
        if (action.noteRequired && cleanNote.isBlank()) {
            _state.update { it.copy(errorMessage = "Agrega una nota breve antes de continuar.") }
            return
        }
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // A new key is made on every call and sent as the idempotency key; on failure it is
            // kept as requestId.
            val requestId = UUID.randomUUID().toString()
            // actingServiceId marks which service shows progress; it is cleared on every handled
            // outcome below.
            _state.update { it.copy(actingServiceId = serviceId, errorMessage = null, requestId = null) }
            try {
                val response = api.updateWorkshopService(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    serviceId = serviceId,
                    request = WorkshopServiceActionRequest(
                        action = action.key,
                        note = cleanNote,
                    ),
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data?.service != null) {
                    // onUpdated runs before the state update and refresh, and only once
                    // data.service is present.
                    onUpdated()
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            confirmationMessage = "${action.label}: actualización registrada.",
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage =
                            "No hubo conexión. El servicio no cambió de estado; vuelve a intentarlo.",
                        requestId = requestId,
                    )
                }
            }
        }
    }

    /**
     * Switches the pending registration to another account. userId 7 and companyId 3 give owner
     * "7:3". Calling again with the same pair returns at once, so the stored registration is not
     * reloaded. A different pair cancels any running registration first, so its result cannot land
     * under the new owner.
     */
    fun bindRegistrationAccount(userId: Long, companyId: Long) {
        val owner = "$userId:$companyId"
        if (registrationOwner == owner) return
        registrationJob?.cancel()
        registrationOwner = owner
        // Drop the previous account's pending registration before loading this one's.
        _state.update {
            it.copy(
                pendingRegistration = null,
                registrationDraft = null,
                errorMessage = null,
            )
        }
        // The store read runs synchronously on the caller's thread.
        loadPendingRegistration(owner)
    }

    /**
     * Reads this owner's stored registration and rebuilds the request draft from its JSON with
     * ApiClient.gson. If reading or parsing throws, only errorMessage is set, and
     * pendingRegistration and the draft keep whatever they held before.
     */
    private fun loadPendingRegistration(owner: String) {
        try {
            val pending = registrationStore.read(owner)
            _state.update {
                it.copy(
                    pendingRegistration = pending,
                    registrationDraft = pending?.let { stored ->
                        ApiClient.gson.fromJson(
                            stored.json,
                            WorkshopCustomerServiceRequest::class.java,
                        )
                    },
                    errorMessage = null,
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    errorMessage =
                        "No se pudo leer el registro pendiente. No borres los datos de la app; " +
                            "contacta a soporte antes de registrar otro servicio.",
                )
            }
        }
    }

    /**
     * New registrations and retries both go through runRegistration; a retry passes null so no new
     * request is given.
     */
    fun createCustomerService(
        request: WorkshopCustomerServiceRequest,
        onCreated: () -> Unit,
    ) {
        runRegistration(request, onCreated)
    }

    fun retryCustomerServiceRegistration(onCreated: () -> Unit) {
        runRegistration(null, onCreated)
    }

    private fun runRegistration(request: WorkshopCustomerServiceRequest?, onCreated: () -> Unit) {
        val current = _state.value
        // Returns with no message while a registration is running, while registrationStorageError
        // is set, or before an account is bound.
        if (current.creatingCustomerService || current.registrationStorageError != null) return
        val owner = registrationOwner ?: return
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión terminó. Ingresa otra vez para comprobar el registro.") }
            return
        }
        // An existing draft is kept in preference to the new request, so a retry, which passes
        // null, does not erase it.
        _state.update {
            it.copy(
                creatingCustomerService = true,
                registrationDraft = it.registrationDraft ?: request,
            )
        }
        registrationJob = viewModelScope.launch {
            try {
                // ServiceRegistration is built for each run with the store and a transport
                // carrying the token. The request is passed as JSON, or as null on a retry.
                val outcome = ServiceRegistration(
                    store = registrationStore,
                    transport = RegistrationTransportApi(api, token),
                ).execute(owner, request?.let { ApiClient.gson.toJson(it) })
                // A different owner took over while the call was running.
                if (owner != registrationOwner) return@launch
                // A saved result clears pending and draft and shows the returned reference;
                // otherwise pending and the error come from the outcome, and requestId is taken
                // from the pending record.
                val saved = outcome.saved
                if (saved != null) {
                    _state.update {
                        it.copy(
                            creatingCustomerService = false,
                            pendingRegistration = null,
                            registrationDraft = null,
                            requestId = null,
                            confirmationMessage = "Servicio registrado con folio ${saved.reference}.",
                        )
                    }
                    onCreated()
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            creatingCustomerService = false,
                            pendingRegistration = outcome.pending,
                            errorMessage = outcome.error,
                            requestId = outcome.pending?.requestId,
                        )
                    }
                }
            } catch (cause: Exception) {
                // Cancellation, including the one from bindRegistrationAccount, is rethrown before
                // the owner check.
                if (cause is CancellationException) throw cause
                if (owner != registrationOwner) return@launch
                // After an unexpected failure the store is read again, so pending and the draft
                // match what was persisted, and requestId then comes from that reloaded pending
                // record.
                loadPendingRegistration(owner)
                _state.update {
                    it.copy(
                        creatingCustomerService = false,
                        errorMessage = "No se pudo confirmar el registro. Conserva los datos y usa Comprobar registro.",
                        requestId = it.pendingRegistration?.requestId,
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
        val token = tokenStore.read() ?: return
        viewModelScope.launch {
            // actingCustomerServiceId, separate from actingServiceId, marks the service being
            // edited and is cleared on each handled outcome. Without a token the call above
            // returns silently.
            _state.update { it.copy(actingCustomerServiceId = serviceId) }
            try {
                val response = api.editWorkshopCustomerService(
                    authorization = "Bearer $token",
                    requestId = UUID.randomUUID().toString(),
                    serviceId = serviceId,
                    request = WorkshopServiceDetailsRequest(
                        revision = revision,
                        fields = fields,
                    ),
                )
                // A success flag without data.service falls through to the error path below.
                if (response.isSuccessful && response.body()?.success == true) {
                    val service = response.body()?.data?.service
                    if (service != null) {
                        _state.update {
                            it.copy(
                                actingCustomerServiceId = null,
                                data = it.data?.let { fresh ->
                                    fresh.copy(
                                        customerServices = confirmedCustomerServiceUpdate(
                                            fresh.customerServices,
                                            service,
                                        ),
                                    )
                                },
                                confirmationMessage = "Ficha actualizada. Los PDF emitidos conservan su versión original.",
                            )
                        }
                        onUpdated()
                        refresh()
                        return@launch
                    }
                }
                // Unverified: the list stays untouched.
                _state.update { it.copy(actingCustomerServiceId = null, errorMessage = apiMessage(response)) }
            } catch (cause: IOException) {
                // The commit is uncertain: the entry is only replaced by a verified response.
                _state.update {
                    it.copy(
                        actingCustomerServiceId = null,
                        errorMessage = "No se pudo confirmar el guardado. Conserva tus cambios y consulta la ficha antes de reintentar.",
                    )
                }
            }
        }
    }

    /**
     * Posts one service action with a trimmed note. onUpdated runs only after a confirmed update;
     * every failure leaves the reason in errorMessage.
     */
    fun updateCustomerService(serviceId: Long, action: WorkshopServiceActionData, note: String, onUpdated: () -> Unit) {
        val cleanNote = note.trim()
        if (action.noteRequired && cleanNote.isBlank()) {
            _state.update { it.copy(errorMessage = "Agrega una nota breve antes de continuar.") }
            return
        }

        // The token is read before launching. Without it nothing is sent and actingServiceId is
        // left untouched.
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    actingServiceId = serviceId,
                    errorMessage = null,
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
                // The returned service replaces its entry through confirmedCustomerServiceUpdate
                // before refresh, and a state of "delivered" switches the confirmation to the text
                // that points to history.
                if (response.isSuccessful && body?.success == true && updatedService != null) {
                    onUpdated()
                    _state.update { current ->
                        current.copy(
                            actingServiceId = null,
                            data = current.data?.let {
                                it.copy(customerServices = confirmedCustomerServiceUpdate(it.customerServices, updatedService))
                            },
                            confirmationMessage = if (updatedService.state == "delivered") {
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
                            actingServiceId = null,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId,
                        )
                    }
                }
            } catch (_: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage = "No hubo conexión. El estado no cambió; vuelve a intentarlo.",
                        requestId = requestId,
                    )
                }
            }
        }
    }

    /**
     * Sets a quotation's budget status. The returned service only decides success; the list is
     * reloaded by refresh rather than patched.
     */
    fun updateCustomerServiceBudgetStatus(serviceId: Long, status: String) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(actingServiceId = serviceId, errorMessage = null) }
            try {
                val response = api.updateWorkshopCustomerServiceBudgetStatus("Bearer $token", requestId, serviceId, WorkshopBudgetStatusRequest(status))
                val body = response.body()
                val updatedService = body?.data?.service
                if (response.isSuccessful && body?.success == true && updatedService != null) {
                    _state.update { it.copy(actingServiceId = null, confirmationMessage = "Estado del presupuesto actualizado.") }
                    refresh()
                } else _state.update { it.copy(actingServiceId = null, errorMessage = apiMessage(response), requestId = body?.meta?.requestId ?: requestId) }
            } catch (_: IOException) {
                _state.update { it.copy(actingServiceId = null, errorMessage = "No hubo conexión. El estado del presupuesto no cambió.", requestId = requestId) }
            }
        }
    }

    /**
     * Saves a quotation for a service. An empty line list is rejected before any request is made.
     */
    fun saveQuotation(
        serviceId: Long,
        request: WorkshopQuotationRequest,
        onSaved: () -> Unit
    ) {
        if (request.lines.isEmpty()) {
            _state.update { it.copy(errorMessage = "Agrega al menos un concepto al presupuesto.") }
            return
        }
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(actingServiceId = serviceId) }
            try {
                val response = api.saveWorkshopQuotation(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    serviceId = serviceId,
                    request = request
                )
                val body = response.body()
                // On failure only quotationPreviewRevision goes up, and requestId is the local id;
                // quotationSavedRevision changes only on success below.
                if (!response.isSuccessful || body?.success != true || body.data?.quotation == null) {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = apiMessage(response),
                            requestId = requestId,
                            quotationPreviewRevision = it.quotationPreviewRevision + 1
                        )
                    }
                    return@launch
                }
                val quotation = body.data.quotation
                // onSaved runs before the state update. The returned service replaces its entry,
                // and the confirmation carries the returned version, so version 3 gives
                // "Presupuesto v3 ...".
                onSaved()
                _state.update { current ->
                    current.copy(
                        actingServiceId = null,
                        quotationPreviewRevision = current.quotationPreviewRevision + 1,
                        quotationSavedRevision = current.quotationSavedRevision + 1,
                        confirmationMessage = "Presupuesto v${quotation.version} guardado en Soamin.",
                        data = current.data?.copy(
                            customerServices = confirmedCustomerServiceUpdate(
                                current.data.customerServices,
                                body.data.service
                            )
                        )
                    )
                }
                refresh()
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage = "No hubo conexión. Revisa los conceptos y vuelve a intentarlo.",
                        requestId = requestId
                    )
                }
            }
        }
    }

    /**
     * Asks the server to email the quotation. Success needs a quotation in data; the list is then
     * reloaded by refresh.
     */
    fun sendQuotationByEmail(serviceId: Long) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }

        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(actingServiceId = serviceId) }
            try {
                val response = api.emailWorkshopQuotation(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    serviceId = serviceId
                )
                val body = response.body()
                val quotation = body?.data?.quotation
                // Any failed condition keeps the local request id and shows apiMessage.
                if (!response.isSuccessful || body?.success != true || quotation == null) {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = apiMessage(response),
                            requestId = requestId
                        )
                    }
                    return@launch
                }
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        confirmationMessage = "Presupuesto enviado por correo y estado actualizado a Enviado."
                    )
                }
                refresh()
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage = "No fue posible confirmar el envío por correo. El estado permanece Por enviar.",
                        requestId = requestId
                    )
                }
            }
        }
    }

    /**
     * Builds a file and text for the share sheet in two calls: first the quotation record, then
     * the PDF. The service must already have a quotation in the loaded dashboard, or an error is
     * set without any request.
     */
    fun shareQuotationPdf(serviceId: Long) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update {
                it.copy(errorMessage = "La sesión ya no está disponible.")
            }
            return
        }
        val service = _state.value.data?.customerServices?.firstOrNull { it.id == serviceId }
        if (service?.quotation == null) {
            _state.update { it.copy(errorMessage = "Primero prepara el presupuesto.") }
            return
        }
        viewModelScope.launch {
            val jsonRequestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    actingServiceId = serviceId,
                    errorMessage = null,
                )
            }
            try {
                val quoteResponse = api.sendWorkshopQuotation(
                    authorization = "Bearer $token",
                    requestId = jsonRequestId,
                    serviceId = serviceId,
                )
                val quotation = quoteResponse.body()?.data?.quotation
                if (!quoteResponse.isSuccessful || quoteResponse.body()?.success != true || quotation == null) {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = apiMessage(quoteResponse),
                            requestId = jsonRequestId,
                        )
                    }
                    return@launch
                }
                val pdfRequestId = UUID.randomUUID().toString()
                val pdfResponse = api.workshopQuotationPdf(
                    authorization = "Bearer $token",
                    requestId = pdfRequestId,
                    serviceId = serviceId,
                )
                val pdfBody = pdfResponse.body()
                // Errors from the PDF step carry the first call's request id, not pdfRequestId.
                if (!pdfResponse.isSuccessful || pdfBody == null) {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = "No fue posible preparar el PDF para compartir.",
                            requestId = jsonRequestId,
                        )
                    }
                    return@launch
                }
                // quotationDownloadName receives both the PDF response headers and the quotation's
                // own fields to choose the file name.
                val filename = quotationDownloadName(
                    contentDisposition = pdfResponse.headers()["Content-Disposition"],
                    payloadName = quotation.pdfFilename,
                    responseQuoteId = pdfResponse.headers()["X-Docar-Quote-Id"],
                    responseVersion = pdfResponse.headers()["X-Docar-Quote-Version"],
                    quoteId = quotation.id,
                    version = quotation.version,
                    reference = service.reference,
                    customer = service.customerName,
                )
                // saveQuotationShareFile writes the PDF body on Dispatchers.IO and returns the
                // file placed in quotationShare.
                val file = withContext(Dispatchers.IO) {
                    saveQuotationShareFile(quotation, filename, pdfBody)
                }
                val message = buildString {
                    append("Presupuesto Docar ${quotation.saleOrderName}, versión ${quotation.version}. ")
                    // The total is formatted with two decimals in the device's default locale:
                    // 1234.5 becomes 1234.50 under a locale with a decimal point.
                    append("Total ${quotation.currency} ${"%.2f".format(quotation.amountTotal)}.")
                    // The link is added only when the quotation is already in state "sent" and has
                    // a non-blank shareUrl.
                    if (quotation.state == "sent" && !quotation.shareUrl.isNullOrBlank()) {
                        append(" Revisa y responde aquí: ${quotation.shareUrl}")
                    }
                }
                // The confirmation states that sharing alone does not move the quotation to sent.
                _state.update { current ->
                    current.copy(
                        actingServiceId = null,
                        quotationShare = WorkshopQuotationShare(file, message),
                        confirmationMessage = "PDF listo para compartir. Esta acción no cambia el estado a Enviado.",
                    )
                }
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage = "No fue posible descargar el PDF para compartir.",
                        requestId = jsonRequestId,
                    )
                }
            }
        }
    }

    /**
     * Records the customer's acceptance with a trimmed note; onAccepted runs only when
     * data.quotation comes back.
     */
    fun acceptQuotation(
        serviceId: Long,
        note: String,
        onAccepted: () -> Unit,
    ) {
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    actingServiceId = serviceId,
                    errorMessage = null,
                )
            }
            try {
                val response = api.acceptWorkshopQuotation(
                    "Bearer $token",
                    requestId,
                    serviceId,
                    WorkshopQuotationAcceptRequest(note.trim()),
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data?.quotation != null) {
                    onAccepted()
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            confirmationMessage = "Aceptación registrada. La orden sigue sin confirmar.",
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            actingServiceId = null,
                            errorMessage = apiMessage(response),
                            requestId = requestId,
                        )
                    }
                }
            } catch (_: IOException) {
                _state.update {
                    it.copy(
                        actingServiceId = null,
                        errorMessage = "No fue posible registrar la aceptación.",
                        requestId = requestId,
                    )
                }
            }
        }
    }

    fun clearQuotationShare() {
        _state.update {
            it.copy(
                quotationShare = null,
            )
        }
    }

    /**
     * Downloads one evidence file and publishes it in evidenceOpen. PDFs are saved by
     * savePdfAttachment under the cache directory, and other types go through saveEvidencePreview.
     */
    fun openEvidence(evidence: WorkshopEvidenceData) {
        // Only one evidence download runs at a time.
        if (evidenceOpenJob?.isActive == true) return
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        evidenceOpenJob = viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(openingEvidenceId = evidence.id, errorMessage = null) }
            try {
                val response = api.workshopEvidenceContent("Bearer $token", requestId, evidence.id)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Both bodies are closed on failure so the connection is released before
                    // returning.
                    body?.close()
                    response.errorBody()?.close()
                    _state.update {
                        it.copy(
                            openingEvidenceId = null,
                            errorMessage = "No fue posible abrir el archivo seleccionado.",
                            requestId = requestId,
                        )
                    }
                    return@launch
                }
                val file = if (isPdfAttachment(evidence)) {
                    savePdfAttachment(getApplication<Application>().cacheDir, evidence, body)
                } else {
                    saveEvidencePreview(this@WorkshopPanelViewModel, evidence, body)
                }
                // A cancel from cancelEvidenceOpen during saving throws here, so a cancelled
                // download does not publish evidenceOpen.
                ensureActive()
                // A blank MIME type falls back to application/octet-stream.
                _state.update {
                    it.copy(
                        openingEvidenceId = null,
                        evidenceOpen = WorkshopEvidenceOpen(
                            evidence = evidence,
                            file = file,
                            mimeType = evidence.mimeType.ifBlank { "application/octet-stream" },
                        ),
                    )
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // PdfPreviewException gets its text from pdfPreviewMessage; any other failure gets
                // a generic retry message.
                _state.update {
                    it.copy(
                        openingEvidenceId = null,
                        errorMessage = when (error) {
                            is PdfPreviewException -> pdfPreviewMessage(error)
                            else -> "No fue posible descargar el archivo seleccionado. Vuelve a intentar."
                        },
                        requestId = requestId,
                    )
                }
            }
        }
    }

    fun clearEvidenceOpen() {
        _state.update {
            it.copy(
                evidenceOpen = null,
            )
        }
    }

    /**
     * The cancelled coroutine rethrows its cancellation without touching state, so
     * openingEvidenceId is reset here.
     */
    fun cancelEvidenceOpen() {
        evidenceOpenJob?.cancel()
        _state.update {
            it.copy(
                openingEvidenceId = null,
            )
        }
    }

    /**
     * Shares every file of the evidence's group, matched by group key and both service ids, in id
     * order. An evidence missing from the dashboard data gives an empty group, which
     * shareEvidenceFiles ignores.
     */
    fun shareEvidenceGroup(evidence: WorkshopEvidenceData) {
        val group = _state.value.data?.evidences
            .orEmpty()
            .filter {
                workshopEvidenceGroupKey(it) == workshopEvidenceGroupKey(evidence) &&
                    it.customerServiceId == evidence.customerServiceId &&
                    it.serviceId == evidence.serviceId
            }
            .sortedBy(WorkshopEvidenceData::id)
        shareEvidenceFiles(group)
    }

    /**
     * reportEvidenceGroup picks the group from the list passed in rather than from the dashboard
     * data.
     */
    fun shareReportEvidence(
        scope: EvidenceServiceScope,
        evidence: WorkshopEvidenceData,
        serviceEvidences: List<WorkshopEvidenceData>,
    ) {
        shareEvidenceFiles(reportEvidenceGroup(scope, evidence, serviceEvidences))
    }

    internal fun shareEvidenceFiles(group: List<WorkshopEvidenceData>) {
        val state = _state.value
        // Only one share may be prepared or pending at a time.
        if (state.preparingEvidenceShare || state.evidenceShare != null) return
        // A missing token and an empty group both return without a message.
        val token = tokenStore.read() ?: return
        if (group.isEmpty()) return
        _state.update {
            it.copy(
                preparingEvidenceShare = true,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                // prepareEvidenceShare gets a download function that fetches each evidence's
                // content with the captured token.
                val share = prepareEvidenceShare(
                    cacheDir = getApplication<Application>().cacheDir,
                    evidences = group,
                ) { evidence ->
                    downloadEvidenceContent(token, evidence.id)
                }
                _state.update {
                    it.copy(
                        preparingEvidenceShare = false,
                        evidenceShare = share,
                    )
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        preparingEvidenceShare = false,
                        errorMessage = "No se pudo preparar la evidencia completa. Revisa tu conexi\u00f3n e intenta de nuevo.",
                    )
                }
            }
        }
    }

    fun clearEvidenceShare() {
        _state.update { it.copy(evidenceShare = null) }
    }

    /**
     * Opens the bulk photo panel for a service's dashboard photos: images only, one per id, newest
     * id first, seeded with any evidence group thumbnails already downloaded.
     */
    fun openBulkEvidence(serviceId: Long) {
        val photos = _state.value.data?.evidences
            .orEmpty()
            .filter { it.customerServiceId == serviceId && it.mimeType.startsWith("image/") }
            .distinctBy { it.id }
            .sortedByDescending { it.id }
        openBulkPhotos(
            scope = EvidenceServiceScope(serviceId),
            photos = photos,
            previews = _state.value.evidenceGroupThumbnailFiles,
            fromReport = false,
        )
    }

    /**
     * Opens the same panel for a report: photos come from reportServiceEvidences for the scope,
     * and fromReport true makes later selection use the report list.
     */
    fun openReportBulkEvidence(
        scope: EvidenceServiceScope,
        evidences: List<WorkshopEvidenceData>,
        previews: Map<Long, File>,
    ) {
        val photos = reportServiceEvidences(scope, evidences)
            .filter { it.mimeType.startsWith("image/") }
            .sortedByDescending { it.id }
        openBulkPhotos(
            scope = scope,
            photos = photos,
            previews = previews,
            fromReport = true,
        )
    }

    private fun openBulkPhotos(
        scope: EvidenceServiceScope,
        photos: List<WorkshopEvidenceData>,
        previews: Map<Long, File>,
        fromReport: Boolean
    ) {
        // While a bulk operation is busy the panel cannot be replaced; otherwise any earlier
        // preview job is cancelled before the new state is set.
        if (_state.value.bulkEvidence?.busy == true) return
        val token = tokenStore.read() ?: return
        bulkPreviewJob?.cancel()
        _state.update { current ->
            current.copy(
                bulkEvidence = BulkEvidenceState(
                    serviceId = scope.id,
                    scope = scope,
                    photos = photos,
                    // Keep only previews that belong to the photos being shown.
                    previews = previews.filterKeys { id -> photos.any { it.id == id } },
                    fromReport = fromReport
                )
            )
        }
        bulkPreviewJob = viewModelScope.launch {
            val directory = File(getApplication<Application>().cacheDir, "evidence-bulk-previews")
            directory.mkdirs()
            try {
                // Photos that already have a preview, seeded or downloaded, are skipped; downloads
                // run one at a time in display order.
                photos.forEach { photo ->
                    if (_state.value.bulkEvidence?.previews?.containsKey(photo.id) == true) return@forEach
                    val file = try {
                        val response = api.workshopEvidencePreview("Bearer $token", UUID.randomUUID().toString(), photo.id)
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            savePreviewFile(directory, photo, body)
                        } else {
                            body?.close()
                            response.errorBody()?.close()
                            null
                        }
                    } catch (ce: CancellationException) {
                        // CancellationException is rethrown before the general catch, so closing
                        // or replacing the panel stops the loop.
                        throw ce
                    } catch (_: Exception) {
                        null
                    }
                    if (file != null) {
                        // The scope check drops a result if the panel now shows a different scope.
                        _state.update { current ->
                            current.copy(
                                bulkEvidence = current.bulkEvidence
                                    ?.let { bulk ->
                                        if (bulk.scope == scope) {
                                            bulk.copy(previews = bulk.previews + (photo.id to file))
                                        } else {
                                            bulk
                                        }
                                    }
                            )
                        }
                    }
                }
            } finally {
                // A cancelled job (closed or replaced panel) leaves state alone; only a loop that
                // ran to the end clears loading.
                if (isActive) {
                    _state.update { current ->
                        current.copy(
                            bulkEvidence = current.bulkEvidence?.copy(loading = false)
                        )
                    }
                }
            }
        }
    }

    /**
     * Refused while busy, so a running operation keeps its panel; otherwise it stops the preview
     * job and removes the panel.
     */
    fun closeBulkEvidence() {
        if (_state.value.bulkEvidence?.busy == true) return
        bulkPreviewJob?.cancel()
        _state.update { it.copy(bulkEvidence = null) }
    }

    /**
     * This only asks for a stop: the running job reads the flag and decides when to end, while the
     * panel shows cancelling.
     */
    fun cancelBulkEvidence() {
        bulkCancelRequested = true
        _state.update { current ->
            current.copy(bulkEvidence = current.bulkEvidence?.copy(cancelling = true))
        }
    }

    /**
     * Runs the bulk operation on the selected photos with destination as its target. It is refused
     * while busy or while an evidence share is being prepared or is pending.
     */
    fun processBulkEvidence(ids: Set<Long>, destination: Uri) {
        val bulk = _state.value.bulkEvidence ?: return
        if (bulk.busy || _state.value.evidenceShare != null || _state.value.preparingEvidenceShare) return
        val token = tokenStore.read() ?: return
        val selected = if (bulk.fromReport) {
            selectedReportPhotos(bulk, ids)
        } else {
            selectedServicePhotos(_state.value.data?.evidences.orEmpty(), bulk.serviceId, ids)
        }
        // Every id must still resolve. For ids {4, 9} where 9 is no longer listed, one photo is
        // selected, 1 ≠ 2, so the panel asks for a new selection.
        if (selected.isEmpty() || selected.size != ids.size) {
            _state.update {
                it.copy(
                    bulkEvidence = it.bulkEvidence?.copy(message = "La selección cambió. Cierra y vuelve a seleccionar las fotos.")
                )
            }
            return
        }
        // The flag is reset before the job starts, so a stop requested during an earlier run does
        // not end this one at once.
        bulkCancelRequested = false
        _state.update { it.copy(bulkEvidence = bulk.copy(busy = true, progress = 0, total = selected.size, cancelled = false, message = null)) }
        viewModelScope.launch {
            // The lambda lets the worker poll the stop flag, and the callback updates progress and
            // total as it goes.
            val output = processBulkEvidence(api, getApplication<Application>(), token, bulk.serviceId, bulk, selected, destination, { bulkCancelRequested }) { done, total ->
                _state.update { it.copy(bulkEvidence = it.bulkEvidence?.copy(progress = done, total = total)) }
            }
            // Final counts come from the result: progress is the number that succeeded and total
            // the number requested, and cancelled is true if either the flag or the result says
            // so.
            _state.update {
                it.copy(
                    bulkEvidence = it.bulkEvidence?.copy(
                        busy = false,
                        cancelled = bulkCancelRequested || output.cancelled,
                        progress = output.succeeded,
                        total = output.requested,
                        message = output.summary
                    )
                )
            }
            // The dashboard is reloaded only when at least one photo was examined.
            if (output.examined > 0) refresh()
        }
    }

    /**
     * openReportEvidenceSelection receives openEvidenceManager and a function that opens a
     * read-only manager keyed by the first item's group.
     */
    fun openReportEvidence(scope: EvidenceServiceScope, evidence: WorkshopEvidenceData, serviceEvidences: List<WorkshopEvidenceData>) {
        openReportEvidenceSelection(scope, evidence, serviceEvidences, ::openEvidenceManager) { group ->
            loadEvidenceManager(workshopEvidenceGroupKey(group.first()), group, true)
        }
    }

    /**
     * Opens the editable manager for the evidence's group; if the dashboard holds none of it, the
     * evidence alone forms the group.
     */
    fun openEvidenceManager(evidence: WorkshopEvidenceData) {
        val groupUuid = workshopEvidenceGroupKey(evidence)
        val grouped = _state.value.data?.evidences.orEmpty().filter {
            workshopEvidenceGroupKey(it) == groupUuid && it.customerServiceId == evidence.customerServiceId && it.serviceId == evidence.serviceId
        }.ifEmpty { listOf(evidence) }
        loadEvidenceManager(groupUuid, grouped, false)
    }

    /**
     * Loads a preview for each item in id order, one request at a time, then publishes the manager
     * when all are done. The old manager is removed first, so the UI shows loading rather than
     * stale items.
     */
    private fun loadEvidenceManager(groupUuid: String, grouped: List<WorkshopEvidenceData>, readOnly: Boolean) {
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(evidenceManagerLoading = true, evidenceManager = null, errorMessage = null) }
            val cacheRoot = File(getApplication<Application>().cacheDir, "evidence-manager-previews").apply { mkdirs() }
            val items = grouped.sortedBy { it.id }.map { evidence ->
                // Only images and videos get a downloaded preview; a failed download leaves the item without one.
                val preview = if (evidence.mimeType.startsWith("image/") || evidence.mimeType.startsWith("video/")) {
                    try {
                        val traceId = UUID.randomUUID().toString()
                        api.workshopEvidencePreview("Bearer $token", traceId, evidence.id).let { response ->
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                savePreviewFile(cacheRoot, evidence, body)
                            } else null.also { body?.close() }
                        }
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        null
                    }
                } else null
                WorkshopZoneEvidenceGalleryItem(evidence, preview)
            }
            _state.update {
                it.copy(
                    evidenceManagerLoading = false,
                    evidenceManager = WorkshopEvidenceManager(groupUuid, items, readOnly)
                )
            }
        }
    }

    fun clearEvidenceManager() {
        _state.update {
            it.copy(
                evidenceManager = null
            )
        }
    }

    /**
     * Renames an evidence and updates its text. On success the open manager's copy gets the new
     * stem plus the current extension: "fotos/frente.JPG" gives currentName "frente.JPG", dotIndex
     * 6 and extension ".JPG", so stem "puerta" yields "puerta.JPG"; ".env" (dot at 0) and "foto."
     * (dot last) keep no extension.
     */
    fun updateEvidenceCaption(
        evidenceId: Long,
        filenameStem: String,
        description: String
    ) {
        val normalizedStem = filenameStem.trim()
        manageEvidence(
            request = WorkshopEvidenceManageRequest(
                operation = "update_caption",
                evidenceIds = listOf(evidenceId),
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
                        val currentName = item.evidence.filename
                            .substringAfterLast('/')
                            .substringAfterLast('\\')
                        // Keep the current extension (with its dot) unless the name starts or ends with the dot
                        val dotIndex = currentName.lastIndexOf('.')
                        val extension = if (dotIndex > 0 && dotIndex < currentName.lastIndex) {
                            currentName.substring(dotIndex)
                        } else {
                            ""
                        }
                        item.copy(
                            evidence = item.evidence.copy(
                                filename = "$normalizedStem$extension",
                                description = description.trim()
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Sends evidence to the trash; an empty set does nothing. Ids are sorted for the request, the
     * message counts them, and on success they are removed from the open manager.
     */
    fun trashEvidences(evidenceIds: Set<Long>) {
        if (evidenceIds.isEmpty()) return
        manageEvidence(
            request = WorkshopEvidenceManageRequest(
                operation = "trash",
                evidenceIds = evidenceIds.sorted()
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

    /**
     * Shared path for caption and trash. It refuses read-only managers with a message, returns
     * silently while another change runs, sends the request, and on success applies updateManager
     * to the open manager.
     */
    private fun manageEvidence(
        request: WorkshopEvidenceManageRequest,
        successMessage: String,
        updateManager: (WorkshopEvidenceManager) -> WorkshopEvidenceManager
    ) {
        val current = _state.value
        if (current.evidenceManager?.readOnly == true) {
            _state.update { it.copy(errorMessage = "Las evidencias del historial son de solo consulta.") }
            return
        }
        if (current.managingEvidence) return
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update {
                it.copy(
                    managingEvidence = true,
                    errorMessage = null
                )
            }
            try {
                val response = api.manageWorkshopEvidence(
                    authorization = "Bearer $token",
                    requestId = requestId,
                    request = request
                )
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // A manager left with no items becomes null, which closes it; requestId is
                    // stored even on success.
                    _state.update { s ->
                        val updatedManager = s.evidenceManager
                            ?.let(updateManager)
                            ?.takeIf { it.items.isNotEmpty() }
                        s.copy(
                            evidenceManager = updatedManager,
                            managingEvidence = false,
                            requestId = requestId,
                            confirmationMessage = successMessage
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            managingEvidence = false,
                            errorMessage = apiMessage(response),
                            requestId = body?.meta?.requestId ?: requestId
                        )
                    }
                }
            } catch (_: IOException) {
                _state.update {
                    it.copy(
                        managingEvidence = false,
                        errorMessage = "Sin conexión. No se modificó la evidencia.",
                        requestId = requestId
                    )
                }
            }
        }
    }

    /**
     * Loads previews for a zone's evidence in id order and publishes them as a gallery; a failed
     * preview keeps its item with a null file. The token is checked before the empty list, so an
     * empty list without a session still shows the session error.
     */
    fun openZoneGallery(zoneLabel: String, evidences: List<WorkshopEvidenceData>) {
        val token = tokenStore.read()
        if (token == null) {
            _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        if (evidences.isEmpty()) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    zoneGalleryLoading = true,
                    zoneGallery = null,
                    errorMessage = null
                )
            }
            val previewDir = File(getApplication<Application>().cacheDir, "evidence-zone-previews").apply { mkdirs() }
            val items = evidences.sortedBy { it.id }.map { evidence ->
                val file = try {
                    val response = api.workshopEvidencePreview(
                        "Bearer $token",
                        UUID.randomUUID().toString(),
                        evidence.id
                    )
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // Store the downloaded preview in the cache directory and hand back the file.
                        withContext(Dispatchers.IO) {
                            // Files are named "evidence-<id>" without an extension and are
                            // rewritten on every open, because no existing file is checked.
                            body.use { source ->
                                File(previewDir, "evidence-${evidence.id}").also { target ->
                                    target.outputStream().use { output -> source.byteStream().copyTo(output) }
                                }
                            }
                        }
                    } else {
                        body?.close()
                        null
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    null
                }
                WorkshopZoneEvidenceGalleryItem(evidence, file)
            }
            _state.update {
                it.copy(
                    zoneGalleryLoading = false,
                    zoneGallery = WorkshopZoneEvidenceGallery(zoneLabel, items)
                )
            }
        }
    }

    /**
     * errorMessage is left as it is. A load already launched still publishes its gallery when
     * it finishes.
     */
    fun clearZoneGallery() {
        _state.update {
            it.copy(
                zoneGalleryLoading = false,
                zoneGallery = null
            )
        }
    }

    /**
     * Single-URI form of queueEvidenceBatch.
     */
    fun queueEvidence(
        uri: Uri,
        serviceId: Long,
        customerServiceId: Long,
        title: String,
        description: String,
        evidenceType: String,
        vehicleZone: String
    ) {
        queueEvidenceBatch(
            uris = listOf(uri),
            serviceId = serviceId,
            customerServiceId = customerServiceId,
            title = title,
            description = description,
            evidenceType = evidenceType,
            vehicleZone = vehicleZone
        )
    }

    fun queueEvidenceBatch(
        uris: List<Uri>,
        serviceId: Long,
        customerServiceId: Long,
        title: String,
        description: String,
        evidenceType: String,
        vehicleZone: String
    ) {
        // Duplicate URIs are dropped, and every file imported in this batch shares one group UUID,
        // which the later upload sends as the group.
        val selectedUris = uris.distinct()
        if (selectedUris.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(uploadingEvidence = true, errorMessage = null) }
            val groupPhotoUuid = UUID.randomUUID().toString()
            var imported = 0
            // Only the first failure is reported to the user.
            var firstError: Throwable? = null

            selectedUris.forEach { uri ->
                runCatching {
                    // Each import runs EvidenceImportBlock on Dispatchers.IO; runCatching keeps
                    // one failed file from stopping the rest.
                    withContext(Dispatchers.IO) {
                        EvidenceImportBlock(
                            viewModel = this@WorkshopPanelViewModel,
                            uri = uri,
                            groupUuid = groupPhotoUuid,
                            serviceId = serviceId,
                            customerServiceId = customerServiceId,
                            title = title,
                            description = description,
                            evidenceType = evidenceType,
                            vehicleZone = vehicleZone
                        )()
                    }
                }.onSuccess {
                    imported += 1
                }.onFailure {
                    if (firstError == null) {
                        firstError = it
                    }
                }
            }

            // When nothing was imported, the first error's message, or a generic one, is shown and
            // no upload is attempted.
            if (imported == 0) {
                _state.update {
                    it.copy(
                        uploadingEvidence = false,
                        pendingEvidence = evidenceStore.list(),
                        errorMessage = firstError?.message ?: "No fue posible preparar la evidencia."
                    )
                }
                return@launch
            }

            val attempted = selectedUris.size
            val message = if (imported == 1) {
                "Evidencia protegida en el dispositivo. Intentaremos enviarla ahora."
            } else {
                "$imported evidencias protegidas en el dispositivo. Intentaremos enviarlas ahora."
            }
            // A partial success adds a warning: 3 chosen and 2 kept gives "Se conservaron 2 de 3
            // archivos." followed by the first error's text.
            val warning = firstError?.let {
                "Se conservaron $imported de $attempted archivos. ${it.message.orEmpty()}".trim()
            }

            _state.update {
                it.copy(
                    uploadingEvidence = false,
                    pendingEvidence = evidenceStore.list(),
                    confirmationMessage = message,
                    errorMessage = warning
                )
            }
            // uploadingEvidence is already false here, so the silent retry passes its guard and
            // starts sending the new items.
            retryPendingEvidence(silent = true)
        }
    }

    /**
     * Sends queued evidence in list order and stops at the first failure, so later items stay
     * queued. Silent mode, used after an import, leaves errorMessage and requestId as they were.
     */
    fun retryPendingEvidence(silent: Boolean = false) {
        if (_state.value.uploadingEvidence) return
        val token = tokenStore.read() ?: run {
            if (!silent) _state.update { it.copy(errorMessage = "La sesión ya no está disponible.") }
            return
        }
        val pending = evidenceStore.list()
        if (pending.isEmpty()) return
        viewModelScope.launch {
            _state.update {
                // The snapshot in pending is what the loop sends; items queued meanwhile wait for
                // the next retry.
                it.copy(uploadingEvidence = true, pendingEvidence = pending, errorMessage = if (silent) it.errorMessage else null)
            }
            var sent = 0
            var failure: String? = null
            var failureRequestId: String? = null
            for (item in pending) {
                try {
                    val imageEncoded = withContext(Dispatchers.IO) {
                        readPendingEvidenceBase64(item)
                    }
                    val previewEncoded = withContext(Dispatchers.IO) {
                        readPendingEvidencePreviewBase64(item)
                    }
                    // Each item is sent under its own stored requestId, so a retry of the same
                    // item repeats the same id; a blank groupUuid falls back to that requestId.
                    val response = api.postWorkshopEvidence(
                        "Bearer $token",
                        item.requestId,
                        WorkshopEvidenceRequest(
                            item.serviceId,
                            item.customerServiceId,
                            item.groupUuid.orEmpty().ifBlank { item.requestId },
                            item.title,
                            item.description,
                            item.filename,
                            item.capturedAt,
                            item.evidenceType,
                            item.vehicleZone.orEmpty(),
                            previewEncoded.orEmpty(),
                            imageEncoded
                        )
                    )
                    val body = response.body()
                    if (!response.isSuccessful || body?.success != true || body.data?.sent != true) {
                        failure = apiMessage(response)
                        failureRequestId = body?.meta?.requestId ?: item.requestId
                        break
                    }
                    // The protected copy is removed only after data.sent is confirmed.
                    withContext(Dispatchers.IO) { removePendingEvidenceFile(item) }
                    sent += 1
                } catch (_: IOException) {
                    failure = "Sin conexión. La evidencia sigue cifrada en este dispositivo."
                    failureRequestId = item.requestId
                    break
                } catch (exception: Exception) {
                    // A non-IO failure shows the exception's message when it has one.
                    failure = exception.message ?: "No fue posible leer la evidencia protegida."
                    failureRequestId = item.requestId
                    break
                }
            }
            // The queue list is read again from the store. The confirmation counts sent items: 1
            // gives the singular text, 3 gives "3 evidencias recibidas...", and 0 keeps the
            // earlier confirmation.
            _state.update {
                it.copy(
                    uploadingEvidence = false,
                    pendingEvidence = evidenceStore.list(),
                    errorMessage = failure.takeUnless { silent } ?: it.errorMessage,
                    requestId = failureRequestId.takeUnless { silent } ?: it.requestId,
                    confirmationMessage = when {
                        sent == 1 -> "Evidencia recibida por Docar."
                        sent > 1 -> "$sent evidencias recibidas por Docar."
                        else -> it.confirmationMessage
                    }
                )
            }
            if (sent > 0) refresh()
        }
    }

    /**
     * The removal runs on Dispatchers.IO before the list is read again.
     */
    fun discardPendingEvidence(requestId: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { evidenceStore.remove(requestId) }
            _state.update {
                it.copy(
                    pendingEvidence = evidenceStore.list(),
                    confirmationMessage = "La copia pendiente se eliminó de este dispositivo.",
                )
            }
        }
    }

    fun clearMessage() {
        _state.update { it.copy(confirmationMessage = null, errorMessage = null) }
    }

    // Prefers the server's error message, from the body or the raw error body, before a generic one per status code.
    internal fun <T> apiMessage(response: Response<ApiEnvelope<T>>): String {
        response.body()?.error?.message?.let { return it }
        // string() consumes the error body. Parsing as ApiEnvelope<Unit> reads only its error
        // part, and any parse failure falls through to the status text.
        response.errorBody()?.string()?.takeIf(String::isNotBlank)?.let { raw ->
            runCatching {
                ApiClient.gson.fromJson<ApiEnvelope<Unit>>(raw, object : TypeToken<ApiEnvelope<Unit>>() {}.type)
            }
                .getOrNull()
                ?.error
                ?.message
                ?.let { return it }
        }
        // A 500 with no message in either body gives the generic text ending in "(500).".
        return when (response.code()) {
            401 -> "La sesión expiró. Ingresa nuevamente."
            403 -> "Tu cuenta no tiene acceso a esta información."
            404 -> "El expediente del taller aún no está vinculado."
            else -> "Docar no pudo completar la solicitud (${response.code()})."
        }
    }
}

// Copies the message-sending fields; fields not passed keep their current values.
private fun WorkshopPanelUiState.updateMessage(
    sending: Boolean,
    error: String? = errorMessage,
    status: String? = confirmationMessage,
    requestId: String? = this.requestId,
): WorkshopPanelUiState = copy(
    sendingMessage = sending,
    errorMessage = error,
    confirmationMessage = status,
    requestId = requestId,
)


/**
 * Evidence without a group UUID gets a key of its own, so id 42 with a blank groupUuid gives
 * "legacy-42" and forms a one-item group.
 */
fun workshopEvidenceGroupKey(evidence: WorkshopEvidenceData): String {
    return evidence.groupUuid.ifBlank { "legacy-${evidence.id}" }
}

/**
 * Picks a group's cover by lowest id among images, then among videos, then among any files; an
 * empty group gives null.
 */
fun workshopEvidenceGroupCover(group: List<WorkshopEvidenceData>): WorkshopEvidenceData? {
    val ordered = group.sortedBy { it.id }
    return ordered.firstOrNull { it.mimeType.startsWith("image/") }
        ?: ordered.firstOrNull { it.mimeType.startsWith("video/") }
        ?: ordered.firstOrNull()
}

/**
 * Chooses which evidence needs a thumbnail: each general evidence (both service ids 0) on its own,
 * plus one cover per service group. Only images and videos are kept, so a group whose cover is a
 * PDF gets none, and distinctBy drops repeats. A group of PDF 5, video 7 and image 9 gives image
 * 9.
 */
fun workshopEvidenceThumbnailTargets(evidences: List<WorkshopEvidenceData>): List<WorkshopEvidenceData> {
    val general = evidences.filter { it.customerServiceId == 0L && it.serviceId == 0L }
    val serviceGroups = evidences
        .filter { it.customerServiceId != 0L || it.serviceId != 0L }
        .groupBy { workshopEvidenceGroupKey(it) }
    val serviceCovers = serviceGroups.values.mapNotNull { workshopEvidenceGroupCover(it) }
    return (general + serviceCovers)
        .filter { it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/") }
        .distinctBy { it.id }
}
