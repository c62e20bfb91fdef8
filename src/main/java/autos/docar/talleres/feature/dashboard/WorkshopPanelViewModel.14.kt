package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopEvidenceData
import autos.docar.talleres.core.network.WorkshopQuotationAcceptRequest
import autos.docar.talleres.core.pdf.PdfPreviewException
import autos.docar.talleres.core.pdf.pdfPreviewMessage
import autos.docar.talleres.core.security.SecureTokenStore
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(
    application: Application,
    private val tokenStore: SecureTokenStore,
) : AndroidViewModel(application) {
    private var evidenceOpenJob: Job? = null
    private val api: DocarApiService = ApiClient.service
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state.asStateFlow()

    fun acceptQuotation(
        serviceId: Long,
        note: String,
        onAccepted: () -> Unit,
    ) {
        // Without a token no request is sent and no pending state is set.
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(actionError = "La sesión ya no está disponible.") }
            return
        }
        viewModelScope.launch {
            // A fresh id per attempt is sent with the request and kept in state on failure, so a
            // failed operation can be matched to its request.
            val requestId = UUID.randomUUID().toString()
            _state.update {
                // Marks this service as in progress and clears any earlier error before the call.
                it.copy(
                    pendingQuotationAcceptServiceId = serviceId,
                    actionError = null,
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
                // Acceptance counts only when the HTTP call succeeded, the body reports success
                // and a quotation is returned; anything else is shown as an API error.
                if (response.isSuccessful && body?.success == true && body.data?.quotation != null) {
                    // The callback runs before the pending flag is cleared and before the panel
                    // reloads.
                    onAccepted()
                    _state.update {
                        it.copy(
                            pendingQuotationAcceptServiceId = null,
                            quotationAcceptNotice = "Aceptación registrada. La orden sigue sin confirmar.",
                        )
                    }
                    refresh()
                } else {
                    _state.update {
                        it.copy(
                            pendingQuotationAcceptServiceId = null,
                            actionError = apiMessage(response),
                            operationRequestId = requestId,
                        )
                    }
                }
            } catch (_: IOException) {
                _state.update {
                    it.copy(
                        pendingQuotationAcceptServiceId = null,
                        actionError = "No fue posible registrar la aceptación.",
                        operationRequestId = requestId,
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

    fun openEvidence(evidence: WorkshopEvidenceData) {
        // Only one evidence download runs at a time.
        if (evidenceOpenJob?.isActive == true) return
        val token = tokenStore.read() ?: run {
            _state.update { it.copy(actionError = "La sesión ya no está disponible.") }
            return
        }
        evidenceOpenJob = viewModelScope.launch {
            val requestId = UUID.randomUUID().toString()
            _state.update { it.copy(pendingEvidenceOpenId = evidence.id, actionError = null) }
            try {
                val response = api.workshopEvidenceContent("Bearer $token", requestId, evidence.id)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Both bodies are closed on this path because neither is read, which releases
                    // the underlying connection.
                    body?.close()
                    response.errorBody()?.close()
                    _state.update {
                        it.copy(
                            pendingEvidenceOpenId = null,
                            actionError = "No fue posible abrir el archivo seleccionado.",
                            operationRequestId = requestId,
                        )
                    }
                    return@launch
                }
                // PDFs are saved under the cache directory; other types are loaded off the main
                // thread.
                val file = if (isPdfAttachment(evidence)) {
                    savePdfAttachment(getApplication<Application>().cacheDir, evidence, body)
                } else {
                    withContext(Dispatchers.IO) { loadEvidenceFile(evidence, body) }
                }
                // If the job was cancelled while the file was being written or loaded, stop here
                // so a stale file is never published as opened.
                ensureActive()
                _state.update {
                    // A blank MIME type falls back to application/octet-stream.
                    it.copy(
                        pendingEvidenceOpenId = null,
                        openPdfEvidence = WorkshopEvidenceOpen(
                            evidence = evidence,
                            file = file,
                            mimeType = evidence.mimeType.ifBlank { "application/octet-stream" },
                        ),
                    )
                }
            } catch (error: Exception) {
                // Kotlin's coroutine CancellationException is this JVM class, so rethrowing it
                // lets cancellation finish instead of being reported below as a failed download.
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        pendingEvidenceOpenId = null,
                        actionError = when (error) {
                            is PdfPreviewException -> pdfPreviewMessage(error)
                            else -> "No fue posible descargar el archivo seleccionado. Vuelve a intentar."
                        },
                        operationRequestId = requestId,
                    )
                }
            }
        }
    }

}
