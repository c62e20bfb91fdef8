package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.security.SecureTokenStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkshopPanelViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val tokenStore = SecureTokenStore(application)
    private val _state = MutableStateFlow(WorkshopPanelUiState())
    val state: StateFlow<WorkshopPanelUiState> = _state

    fun shareQuotationPdf(serviceId: Long) {
        // The token is read once, before launching, and the same value authorizes both requests
        // below.
        val token = tokenStore.read()
        if (token == null) {
            _state.update {
                it.copy(errorMessage = "La sesión ya no está disponible.")
            }
            return
        }
        // Looks only in the data already loaded into state. Unloaded data or an unknown id gives
        // null and stops here, like a missing quotation.
        val service = _state.value.data?.customerServices?.firstOrNull { it.id == serviceId }
        if (service?.quotation == null) {
            _state.update { it.copy(errorMessage = "Primero prepara el presupuesto.") }
            return
        }
        viewModelScope.launch {
            val jsonRequestId = UUID.randomUUID().toString()
            // Marks which service has an action running. Each handled exit below sets it back to
            // null.
            _state.update {
                it.copy(
                    quotationActionServiceId = serviceId,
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
                // Requires all three: an HTTP success, a body whose success flag is exactly true,
                // and a quotation. A null body fails the check.
                if (!quoteResponse.isSuccessful || quoteResponse.body()?.success != true || quotation == null) {
                    _state.update {
                        it.copy(
                            quotationActionServiceId = null,
                            errorMessage = apiMessage(quoteResponse),
                            errorRequestId = jsonRequestId,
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
                if (!pdfResponse.isSuccessful || pdfBody == null) {
                    _state.update {
                        it.copy(
                            quotationActionServiceId = null,
                            errorMessage = "No fue posible preparar el PDF para compartir.",
                            errorRequestId = jsonRequestId,
                        )
                    }
                    return@launch
                }
                // Header lookups return null when a header is absent, so the quotation and service
                // fields are passed alongside as fallbacks.
                val filename = quotationDownloadName(
                    contentDisposition = pdfResponse.headers()["Content-Disposition"],
                    fallbackFilename = quotation.pdfFilename,
                    quotationId = pdfResponse.headers()["X-Docar-Quote-Id"],
                    version = pdfResponse.headers()["X-Docar-Quote-Version"],
                    fallbackQuotationId = quotation.id,
                    fallbackVersion = quotation.version,
                    reference = service.reference,
                    customerName = service.customerName,
                )
                // Writing the file runs on the IO dispatcher so it does not block the main thread.
                val file = withContext(Dispatchers.IO) {
                    writeQuotationPdf(quotation, filename, pdfBody)
                }
                val message = buildString {
                    append("Presupuesto Docar ${quotation.saleOrderName}, versión ${quotation.version}. ")
                    // Formats with the default locale, so 1234.5 can show as "1234.50" or
                    // "1234,50".
                    append("Total ${quotation.currency} ${"%.2f".format(quotation.amountTotal)}.")
                    // The link is appended only when the quotation state is "sent" and the URL is
                    // not blank.
                    if (quotation.state == "sent" && !quotation.shareUrl.isNullOrBlank()) {
                        append(" Revisa y responde aquí: ${quotation.shareUrl}")
                    }
                }
                _state.update { current ->
                    current.copy(
                        quotationActionServiceId = null,
                        preparedQuotationShare = WorkshopQuotationShare(file, message),
                        actionMessage = "PDF listo para compartir. Esta acción no cambia el estado a Enviado.",
                    )
                }
            } catch (e: IOException) {
                // Only IOException is handled here. Other exceptions leave this catch unused.
                _state.update {
                    it.copy(
                        quotationActionServiceId = null,
                        errorMessage = "No fue posible descargar el PDF para compartir.",
                        errorRequestId = jsonRequestId,
                    )
                }
            }
        }
    }

}
