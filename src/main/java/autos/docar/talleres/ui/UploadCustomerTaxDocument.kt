/*
 * Uploads a reviewed PDF tax document under a request id, checks the server's reply, and on
 * success applies the review's suggestion to the current form with the returned token. Shared
 * Compose states carry the busy, status, error and pending-upload flags; busy and status are reset
 * in every outcome, while the request id is replaced only after a rejection.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import autos.docar.talleres.core.network.CustomerForm
import autos.docar.talleres.feature.dashboard.CustomerGateway
import autos.docar.talleres.feature.dashboard.CustomerRejected
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun uploadCustomerTaxDocument(
    gateway: CustomerGateway,
    review: CustomerTaxReview,
    busy: MutableState<Boolean>,
    currentBusyChange: State<(Boolean) -> Unit>,
    error: MutableState<String?>,
    pendingUpload: MutableState<Boolean>,
    status: MutableState<String>,
    requestId: MutableState<String>,
    currentApply: State<(CustomerForm) -> Unit>,
    currentForm: State<CustomerForm>,
    appliedPath: MutableState<String>,
    appliedFilename: MutableState<String>,
    reviewJson: MutableState<String?>
) {
    busy.setProcessing(currentBusyChange, true)
    error.value = null
    // Stays true after any failure other than a rejection, so a retry reuses the same request id.
    pendingUpload.value = true
    status.value = "Adjuntando cédula…"
    try {
        val uploaded = gateway.uploadTaxDocument(requestId.value, review.pdf.file, review.pdf.filename)
        // The server must echo the same hash and a well-formed token before the form is updated.
        if (uploaded.sha256 != review.pdf.sha256 || !uploaded.uploadToken.matches(Regex("[a-f0-9]{64}"))) {
            throw IOException("No se pudo confirmar el archivo recibido. Reintenta la misma carga.")
        }
        // The callback and form are read at call time, so the latest values after the upload
        // returns are used.
        currentApply.value.invoke(review.suggestion.applyTo(currentForm.value, uploaded.uploadToken))
        appliedPath.value = review.pdf.path
        appliedFilename.value = uploaded.filename
        pendingUpload.value = false
        reviewJson.value = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (err: Exception) {
        if (err is CustomerRejected) {
            pendingUpload.value = false
            // A rejection clears the pending upload and issues a fresh request id for the next
            // attempt.
            requestId.value = UUID.randomUUID().toString()
        }
        error.value = err.message ?: "No se pudo confirmar la carga. Reintenta con el mismo PDF."
    } finally {
        busy.setProcessing(currentBusyChange, false)
        status.value = ""
    }
}
