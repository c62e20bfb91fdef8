/*
 * Performs the quotation logo save launched by the view model. It builds a clear request when no
 * URI is given, or reads the chosen image and Base64-encodes it, and sends it under one mutation
 * id. It then publishes a confirmation and refreshes, or an error carrying that id.
 */
package autos.docar.talleres.feature.dashboard

import android.net.Uri
import android.util.Base64

import autos.docar.talleres.core.network.WorkshopQuotationLogoRequest

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun WorkshopPanelViewModel.updateWorkshopQuotationLogo(uri: Uri?, token: String) {
    val mutationId = UUID.randomUUID().toString()
    try {
        val request =
            if (uri == null) {
                WorkshopQuotationLogoRequest(clear = true)
            } else {
                val bytes = withContext(Dispatchers.IO) {
                    readWorkshopLogoBytes(getApplication(), uri)
                }
                // An empty image and the size limit in readWorkshopLogoBytes both throw
                // IllegalArgumentException, whose message the catch below shows as the error.
                require(bytes.isNotEmpty()) { "Selecciona una imagen JPG o PNG válida." }
                WorkshopQuotationLogoRequest(
                    logo = Base64.encodeToString(bytes, Base64.NO_WRAP),
                )
            }
        val response = api.updateWorkshopQuotationLogo("Bearer $token", mutationId, request)
        val body = response.body()
        val result = body?.data
        // HTTP success, envelope success and data.saved must all hold.
        if (response.isSuccessful && body != null && result != null && result.saved && body.success) {
            _state.update {
                it.copy(
                    confirmationMessage = "Logotipo actualizado. Se usará en los nuevos PDF; los ya emitidos no cambian.",
                )
            }
            refresh()
        } else {
            _state.update {
                it.copy(
                    errorMessage = apiMessage(response),
                    requestId = mutationId,
                )
            }
        }
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        _state.update {
            it.copy(
                errorMessage = exception.message ?: "No fue posible guardar el logotipo.",
                requestId = mutationId,
            )
        }
    } finally {
        // Runs on every exit, including cancellation, so the busy flag set by
        // updateWorkshopQuotationLogo(uri) is cleared.
        _state.update { it.copy(updatingQuotationLogo = false) }
    }
}
