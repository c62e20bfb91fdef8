/*
 * Imports a picked tax-document PDF, reads it into a suggestion and hands the result to the review
 * step as JSON with a fresh request id. The busy, status and error values are Compose states owned
 * by the caller. Busy is set on entry, then cleared in finally along with the status text.
 * Cancellation is rethrown at both try levels, so cancelling the coroutine never becomes an error
 * message.
 */
package autos.docar.talleres.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.CustomerCatalogs
import autos.docar.talleres.feature.dashboard.CustomerTaxSuggestion
import autos.docar.talleres.feature.dashboard.importCustomerTaxPdf
import autos.docar.talleres.feature.dashboard.readCustomerTaxPdf
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun importCustomerTaxDocument(
    context: Context,
    uri: Uri,
    catalogs: CustomerCatalogs,
    busy: MutableState<Boolean>,
    currentBusyChange: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    status: MutableState<String>,
    reviewJson: MutableState<String?>,
    requestId: MutableState<String>,
    pendingUpload: MutableState<Boolean>,
) {
    busy.setProcessing(currentBusyChange, true)
    error.value = null
    status.value =
        "Abriendo cédula…"
    try {
        val imported = importCustomerTaxPdf(
            context = context,
            uri = uri,
        )

        // A failed read still opens the review with an empty suggestion so the data can be typed in.
        var notice = ""
        val suggestion = try {
            readCustomerTaxPdf(
                context = context,
                pdf = imported,
                catalogs = catalogs,
                onProgress = { page, total ->
                    status.value =
                        "Leyendo página $page de $total…"
                },
            )
        } catch (cancelled: CancellationException) {
            // On the JVM, the coroutine CancellationException is this java.util.concurrent type,
            // so coroutine cancellation is caught here and passed on.
            throw cancelled
        } catch (failure: Exception) {
            // A null failure message gives an empty notice, and the review still opens.
            notice = failure.message.orEmpty()
            CustomerTaxSuggestion()
        }
        reviewJson.value =
            ApiClient.gson.toJson(
                CustomerTaxReview(
                    pdf = imported,
                    suggestion = suggestion,
                    notice = notice,
                ),
            )
        // Each successful import writes a new random id, so importing the same file twice still
        // gives a different requestId.
        requestId.value = UUID.randomUUID().toString()
        pendingUpload.value = false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Only import or JSON failures reach here, and reviewJson and requestId are left as they
        // were.
        error.value =
            failure.message
                ?: "No se pudo abrir la cédula. Puedes escribir los datos."
    } finally {
        busy.setProcessing(currentBusyChange, false)
        status.value = ""
    }
}

/**
 * Updates the local flag and notifies the caller in one call; the callback is read from State at
 * call time, so the latest lambda runs.
 */
internal fun MutableState<Boolean>.setProcessing(
    change: State<(Boolean) -> Unit>,
    value: Boolean,
) {
    this.value = value
    change.value(value)
}
